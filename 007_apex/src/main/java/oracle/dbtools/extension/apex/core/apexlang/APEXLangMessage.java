package oracle.dbtools.extension.apex.core.apexlang;

import java.util.Objects;

import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;

/**
 * An object representing a problem found during parsing/compilation
 * of an APEXLang source. This will refer the various location available
 * in the objects along with other relevant information.
 */
public class APEXLangMessage {
    
    /**
     * The overall status of the problem.
     */
    public enum Status {
        Error,
        Warning,
        Info
    }

    private final int startLine;
    private final int startCharacter;
    private final int endLine;
    private final int endCharacter;
    private final String filename;
    private final String message;
    private final Status status;
    private final APEXLangSyntaxError.ErrorType errorType;
    private final APEXLangWarning.WarningType warningType;
        
    private APEXLangMessage(Builder builder) {
        super();
        this.startLine = builder.startLine;
        this.startCharacter = builder.startCharacter;
        // An unset end line defaults to the start line, making a single-line range.
        this.endLine = Objects.requireNonNullElse(builder.endLine, builder.startLine);
        // An unset end character defaults to three past the start, e.g. start 10 gives end 13.
        this.endCharacter = Objects.requireNonNullElseGet(builder.endCharacter, () -> builder.startCharacter + 3);
        // Messages without a status are treated as errors.
        this.status = Objects.requireNonNullElse(builder.status, Status.Error);
        this.message = builder.message;
        this.filename = builder.filename;
        this.errorType  = builder.errorType;
        this.warningType  = builder.warningType;
    }
    
    /**
     * Create an instance of a builder for a to be
     * built {@link APEXLangMessage}.<br/>
     *
     * @return The created builder.
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * The start line offset of the message
     * context.<br/>
     *
     * @return The start line of the message context.
     */
    public int startLine() {
        return startLine;
    }
    
    /**
     * The start character offset of the message
     * context.<br/>
     *
     * @return The start character of the message context.
     */
    public int startCharacter() {
        return startCharacter;
    }
    
    /**
     * The end line offset of the message
     * context.<br/>
     * If not explicitly set when building the object,
     * this will be equal to the <code>startLine</code>.<br/>
     *
     * @return The end line of the message context.
     */
    public int endLine() {
        return endLine;
    }
    
    /**
     * The end character offset of the message
     * context.<br/>
     * If not explicitly set when building the object,
     * this will be equal to the <code>startCharacter</code>
     * plus 3.<br/>
     *
     * @return The end character of the message context.
     */
    public int endCharacter() {
        return endCharacter;
    }

    /**
     * The filename the message refers to.
     */
    public String filename() {
        return filename;
    }
    
    /**
     * The actual message text that should be used to
     * convey the problem.
     */
    public String message() {
        return message;
    }

    /**
     * The overall status of the message. This can be used
     * to tell the user a high level of importance about
     * this message.
     */
    public Status status() {
        return status;
    }
    
    APEXLangSyntaxError.ErrorType errorType() {
		return errorType;
	}
    
	APEXLangWarning.WarningType warningType() {
		return warningType;
	}
	
    /**
     * A builder pattern builder for a to build
     * {@link APEXLangMessage}.<br/>
     */
    public static final class Builder {
        
        private int startLine;
        private int startCharacter;
        private Integer endLine;
        private Integer endCharacter;
        private String filename;
        private String message;
        private Status status;
        private APEXLangSyntaxError.ErrorType errorType;
        private APEXLangWarning.WarningType warningType;

        private Builder() {
        }

        public Builder startLine(int startLine) {
            this.startLine = startLine;
            return this;
        }

        public Builder startCharacter(int startCharacter) {
            this.startCharacter = startCharacter;
            return this;
        }

        public Builder endLine(int endLine) {
            this.endLine = endLine;
            return this;
        }

        public Builder endCharacter(int endCharacter) {
            this.endCharacter = endCharacter;
            return this;
        }

        public Builder filename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder status(Status status) {
            this.status = status;
            return this;
        }
        
        public Builder errorType(APEXLangSyntaxError.ErrorType errorType) {
			this.errorType = errorType;
			return this;
		}

        public Builder warningType(APEXLangWarning.WarningType warningType) {
			this.warningType = warningType;
			return this;
		}

        public APEXLangMessage build() {
            return new APEXLangMessage(this);
        }
    }
}
