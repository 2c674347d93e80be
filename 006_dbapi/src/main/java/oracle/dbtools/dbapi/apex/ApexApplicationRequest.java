/*
 * Carries the application id, workspace name and subscription mode of an APEX application request,
 * built by Jackson through the nested builder, whose setX methods map the JSON properties. The
 * application id is checked in its setter, so a non-numeric id aborts deserialization with a
 * bad-request error before any request object exists. The subscription mode arrives as an int and
 * is kept as its decimal text.
 */
package oracle.dbtools.dbapi.apex;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

@JsonDeserialize(builder = ApexApplicationRequest.Builder.class)
public class ApexApplicationRequest {

	private final String applicationId;
	private final String workspaceName;
	private final String subscriptionMode;
	
	public static final String APPLICATION_ID = "application_id";
	public static final String WORKSPACE_NAME = "workspace_name";
	public static final String SUBSCRIPTION_MODE = "subscription_mode";
	
	public ApexApplicationRequest(Builder<?> builder) {
		this.workspaceName = builder.workspaceName;
		this.applicationId = builder.applicationId;
		this.subscriptionMode = builder.subscriptionMode;
	}
	
	public String getWorkspaceName() {
		return workspaceName;
	}
	
	public String getApplicationId() {
		return applicationId;
	}

	public String getSubscriptionMode() {
		return subscriptionMode;
	}
	
	/**
	 * Setters return this cast to T, so a subclass builder keeps its own type while chaining.
	 */
	@JsonPOJOBuilder(withPrefix = "set")
	public static class Builder<T extends Builder> {
		private String applicationId;
		private String workspaceName;
		private String subscriptionMode;

		/**
		 * Copies the fields as they are without re-running the application id check, so later
		 * setters only override selected values.
		 */
		public Builder(ApexApplicationRequest copyFrom) {
			this.applicationId = copyFrom.getApplicationId();
			this.workspaceName = copyFrom.getWorkspaceName();
			this.subscriptionMode = copyFrom.getSubscriptionMode();
		}
		
		public Builder() {
		}

		@SuppressWarnings("unchecked")
		public T setApplicationId(String applicationId) {
			// On rejection, the InvalidParameter message receives application_id as its argument.
			if (PrimitiveTypes.isNumeric(applicationId)) {
				this.applicationId = applicationId;
			} else {
				throw new BadRequestException(new Reason[]{Reason.reason("request",
						new TranslatableMessage(DBAPIMessages.class, DBAPIMessages.InvalidParameter,
								"Invalid request parameters", new Object[]{APPLICATION_ID}))});
			}
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public T setWorkspaceName(String workspaceName) {
			this.workspaceName = workspaceName;
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public T setSubscriptionMode(int subscriptionMode) {
			// For example 2 is stored as "2", so getSubscriptionMode returns a digit string rather
			// than a name such as "ignore_errors".
			this.subscriptionMode = String.valueOf(subscriptionMode);
			return (T) this;
		}

		public ApexApplicationRequest build() {
			return new ApexApplicationRequest(this);
		}

	}


}
