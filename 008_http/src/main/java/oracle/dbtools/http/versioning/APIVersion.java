package oracle.dbtools.http.versioning;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/** An immutable pair providing API versions and their lifecycle */
public class APIVersion implements Comparable<APIVersion> {
	/**
	 * The builder pushes elements onto the front of a deque, so reading it in descending order
	 * restores the order of the version text. For example, pushing "1", "2", "3" yields [1, 2, 3].
	 */
	private APIVersion(APIVersionLifecycle lifecycle, Instant terminationDate, Deque<VersionElement> version, APIVersion previous, APIVersion next) {
		this.lifecycle = lifecycle;
		this.terminationDate = terminationDate;
		this.version = new ArrayList<>(version.size());
		for (Iterator<VersionElement> iter = version.descendingIterator(); iter.hasNext();) {
			this.version.add(iter.next());
		}
		this.previous = previous;
		this.next = next;
	}
	
	/** {@inheritDoc}
	 * 
	 * The APIVersion instances are ordered first by their chain of next and previous versions, then by
	 * version elements, then by lifecycle and finally by termination date.
	 */
	@Override
	public int compareTo(APIVersion other) {
		// A null argument sorts before any version.
		if (null == other) {
			return 1;
		}
		
		// Determine the order by the chain of next.
		if (null != next()) {
			// Walks forward along the next chain. Finding other k steps ahead returns -k, so this
			// version sorts earlier. The comparison uses equals, so lifecycle and date must match
			// exactly.
			int diff = 0;
			for (APIVersion compNext = this; compNext.next()!=null; compNext = compNext.next()) {
				-- diff;
				if (compNext.next().equals(other)) {
					return diff;
				}
			}
		}
		
		// Determine the order by the chain of previous.
		if (null != previous()) {
			// Walks back along the previous chain. Finding other k steps behind returns +k.
			int diff = 0;
			for (APIVersion compPrev = this; compPrev.previous()!=null; compPrev = compPrev.previous()) {
				++ diff;
				if (compPrev.previous().equals(other)) {
					return diff;
				}
			}
		}

		// Versions not linked by the chains fall back to comparing their canonical element lists,
		// element by element.
		List<VersionElement> selfCanonical = canonical(this.version);
		List<VersionElement> otherCanonical = canonical(other.version);
		int len1 = selfCanonical.size();
		int len2 = otherCanonical.size();
		int lim = Math.min(len1, len2);
		Iterator<VersionElement> v1 = selfCanonical.iterator();
		Iterator<VersionElement> v2 = otherCanonical.iterator();

		for (int k = 0; k < lim; k++) {
			VersionElement c1 = v1.next();
			VersionElement c2 = v2.next();
			int diff = c1.compareTo(c2);
			if (diff != 0) {
				return diff;
			}
		}
		// When one list is a prefix of the other, the shorter list sorts first. Ties are broken by
		// lifecycle and then by termination date, with no date sorting first.
		int diff = len1 - len2;
		if (diff == 0) {
			diff = APIVersionLifecycle.comparator().compare(lifecycle, other.lifecycle);
			if (diff == 0) {
				if (terminationDate == null) {
					diff = other.terminationDate == null ? 0 : -1;
				} else if (other.terminationDate == null) {
					diff = 1;
				} else {
					diff = terminationDate.compareTo(other.terminationDate);
				}
			}
		}
		return diff;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		APIVersion other = (APIVersion)obj;
		if (lifecycle != other.lifecycle) {
			return false;
		}
		// Equality ignores previous and next, so two versions with different chains can be equal
		// while compareTo still orders them by chain.
		if (terminationDate == null) {
			if (other.terminationDate != null) {
				return false;
			}
		} else if (!terminationDate.equals(other.terminationDate)) {
			return false;
		}
		if (version == null) {
			if (other.version != null) {
				return false;
			}
		} else if (!version.equals(other.version)) {
			return false;
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((lifecycle == null) ? 0 : lifecycle.hashCode());
		result = prime * result + ((terminationDate == null) ? 0 : terminationDate.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	/**
	 * Returns true only when compareTo is negative. A null argument gives false.
	 */
	public boolean isEarlierThan(APIVersion other) {
		return 0 > compareTo(other); 
	}
	
	/** Return the version lifecycle state */
	public APIVersionLifecycle lifecycle() {
		return lifecycle;
	}
	
	/** Create a modifying builder populated with this instance's data */
	public Builder modify() {
		// Pushing the element list front to back rebuilds the deque in the order the constructor
		// expects.
		return new Builder().push(version)
							.lifecycle(lifecycle)
							.terminationDate(terminationDate)
							.previous(previous)
							.next(next);
	}
	
	/** Return the next API version. That is, the API version that was adapted directly from this
	 * API version.
	 */
	public APIVersion next() {
		return next;
	}

	/** Return the previous API version. That is, the API version from which this API version was adapted
	 * directly.
	 */
	public APIVersion previous() {
		return previous;
	}

	/** Return the termination date of the version's API, or null if it has no termination date. */
	public Instant terminationDate() {
		return terminationDate;
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "APIVersion [version=" +
			   versionNumber() +
			   ", lifecycle=" +
			   lifecycle + 
			   ", terminationDate=" +
			   terminationDate +
			   ", previous=" +
			   (null == previous ?
				"null" :
				previous.versionNumber()) +
			   ", next=" +
			   (null == next ?
				"null" :
				next.versionNumber()) +
			   "]";
	}	

	/** Return the string representation of the version */
	public String versionNumber() {
		return toString(version.iterator());
	}

	/**
	 * Brings different numeric forms to a common four-element shape ending in a qualifier, so they
	 * compare alike. The result is only used for ordering.
	 */
	private List<VersionElement> canonical(List<VersionElement> version) {
		if (version == null) {
			return null;
		}
		
		// The casts below assume that elements 3 to 5 in the four and six element forms are
		// numeric. A non-numeric element there throws ClassCastException.
		if (version.size() == 4 && version.get(3).isQualifier()) {
			// This is our canonical form: A prefix of numbers and a final qualifier.
			return version;
		}

		List<VersionElement> canonical = new ArrayList<>(4);
		if (version.size() == 4) {
			// v1.major.minor.julianDay => v1.major.minor.rJJJ0000
			canonical.addAll(version);
			// For example, day 5 becomes "r0050000". A purely numeric fourth element is replaced
			// by a qualifier padded with zero time.
			NumericVersionElement julianDay = (NumericVersionElement)version.get(3);
			StringBuilder b = new StringBuilder(8);
			b.append('r');
			b.append(String.format("%03d", julianDay.value));
			b.append("0000");
			canonical.set(3, new VersionElement(b.toString()));
			return canonical;
		}

		if (version.size() == 5 && version.get(3) instanceof NumericVersionElement) {
			// v1.major.minor.julianDay.Time (1746 => 17:46) => v1.major.minor.jdHHMM
			canonical.add(version.get(0));
			canonical.add(version.get(1));
			canonical.add(version.get(2));
			NumericVersionElement julianDay = (NumericVersionElement)version.get(3);
			VersionElement hoursAndMinutes = version.get(4);
			StringBuilder b = new StringBuilder(8);
			b.append('r');
			b.append(String.format("%03d", julianDay.value));
			// A numeric fifth element is padded to four digits, so "1746" gives "r0051746" for day 5.
			if (hoursAndMinutes instanceof NumericVersionElement) {
				b.append(String.format("%04d", ((NumericVersionElement)hoursAndMinutes).value));
			} else {
				b.append(hoursAndMinutes.toString());
			}
			canonical.add(new VersionElement(b.toString()));
			return canonical;
		}

		if (version.size() == 6) {
			// v1.major.minor.julianDay.Hour.Minute => v1.major.minor.jdHHMM
			canonical.add(version.get(0));
			canonical.add(version.get(1));
			canonical.add(version.get(2));
			NumericVersionElement julianDay = (NumericVersionElement)version.get(3);
			NumericVersionElement hours = (NumericVersionElement)version.get(4);
			NumericVersionElement minutes = (NumericVersionElement)version.get(5);
			StringBuilder b = new StringBuilder(8);
			b.append('r');
			// For example, day 5, hour 7, minute 3 gives "r0050703". The padding keeps string
			// comparison in step with numeric order.
			b.append(String.format("%03d", julianDay.value));
			b.append(String.format("%02d", hours.value));
			b.append(String.format("%02d", minutes.value));
			canonical.add(new VersionElement(b.toString()));
			return canonical;
		}

		canonical.addAll(version);
		return canonical;
	}

	/** Parse an input in the form of bn.bn-1.....b1.l, in which b* are digit-only sub-versions (1 or more digits),
	 * and l is a qualifier.
	 * 
	 * The separator is usually '.'. In this parsing, '-' is also treated as a separator.
	 */
	public static APIVersion valueOf(CharSequence text) {
		if (text == null) {
			return null;
		}
		// APIVersion is not a CharSequence, so this branch matches only a
		// subclass that implements CharSequence.
		if (text instanceof APIVersion) {
			return (APIVersion)text;
		}
		
		Builder b = new APIVersion.Builder();
		// Splits on both '.' and '-', so "1.2-3" and "1.2.3" parse to the same elements. Empty
		// sections become empty qualifier elements.
		String[] sections = text.toString().split("[\\.-]");
		for (String section : sections) {
			b.push(section);
		}
		return b.build();
	}

	private static boolean isPositiveDigits(String section) {
		return POSITIVE_DIGITS.matcher(section).matches();
	}

	private static String toString(Iterator<VersionElement> iter) {
		StringBuilder b = new StringBuilder();
		while (iter.hasNext()) {
			VersionElement element = iter.next();
			b.append(element.canonicalForm);
			if (iter.hasNext()) {
				b.append('.');
			}
		}
		return b.toString();
	}

	/** Identifies sequences of one or more digits */
	private final static Pattern POSITIVE_DIGITS = Pattern.compile("\\d+");

	/** A component of the version of an API that represents a single qualifier or a numeric sub-version */
	private static class VersionElement implements Comparable<VersionElement> {
		/** {@inheritDoc} */
		@Override
		public int compareTo(VersionElement o) {
			// Compares strings lexically, so "10" sorts before "9" unless both elements are
			// numeric.
			return canonicalForm.compareTo(o.canonicalForm);
		}
	
		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			VersionElement other = (VersionElement)obj;
			if (canonicalForm == null) {
				if (other.canonicalForm != null) {
					return false;
				}
			} else if (!canonicalForm.equals(other.canonicalForm)) {
				return false;
			}
			return true;
		}
	
		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((canonicalForm == null) ? 0 : canonicalForm.hashCode());
			return result;
		}

		/** Return true if this element represents the version's qualifier, that is, it starts with a letter. */
		public boolean isQualifier() {
			// Throws StringIndexOutOfBoundsException for an empty element.
			return Character.isAlphabetic(canonicalForm.charAt(0));
		}

		@Override
		public String toString() {
			return canonicalForm;
		}

		/** Capturing constructor
		 
		 @param canonicalForm      the canonical form of this element
		 */
		VersionElement(String canonicalForm) {
			this.canonicalForm = canonicalForm;
		}

		/** The canonical form of the element */
		private final String canonicalForm;
	}

	/** A version element that has a positive numeric value */
	private static class NumericVersionElement extends VersionElement {
		@Override
		public int compareTo(VersionElement o) {
			// Numeric elements compare by value. Mixed pairs fall back to string order.
			if (o instanceof NumericVersionElement) {
				NumericVersionElement otherNumber = (NumericVersionElement)o;
				return Integer.compare(value, otherNumber.value);
			}
			return super.compareTo(o);
		}

		/** Capturing constructor.
		 
		 @param value      the value of the sub-version
		 */
		NumericVersionElement(int value) {
			// Leading zeros are lost here, so "007" becomes "7" and equals "7".
			super(Integer.toString(value));
			this.value = value;
		}

		/** The element's value */
		final int value;
	}

	public static class Builder {
		private Builder() {
		}

		public APIVersion build() {
			// The deque is passed as is. The constructor reverses it into a new list, so later
			// pushes do not change a built version.
			return new APIVersion(lifecycle, terminationDate, elements, previous, next);
		}

		public Builder lifecycle(APIVersionLifecycle lifecycle) {
			// Setting ACTIVE clears any termination date. Setting a date forces DEPRECATED, so the
			// last of these calls wins.
			if (APIVersionLifecycle.ACTIVE == lifecycle) {
				terminationDate = null;
			}
			this.lifecycle = lifecycle;
			return this;
		}

		public Builder next(APIVersion next) {
			this.next = next;
			return this;
		}

		/**
		 * Removes the most recently pushed element, which is the last section of the text. Throws
		 * NoSuchElementException when there are no elements.
		 */
		public Builder pop() {
			elements.pop();
			return this;
		}

		public Builder previous(APIVersion previous) {
			this.previous = previous;
			return this;
		}

		public Builder push(String section) {
			if (isPositiveDigits(section)) {
				// A run of digits too large for an int throws NumberFormatException.
				int value = Integer.valueOf(section);
				elements.push(new NumericVersionElement(value));
			} else {
				elements.push(new VersionElement(section));
			}
			return this;
		}

		public Builder terminationDate(Instant terminationDate) {
			if (terminationDate != null) {
				lifecycle(APIVersionLifecycle.DEPRECATED);
			}
			this.terminationDate = terminationDate;
			return this;
		}
		
		private Builder push(Iterable<VersionElement> elements) {
			for (VersionElement element : elements) {
				push(element);
			}
			return this;
		}

		private Builder push(VersionElement element) {
			elements.push(element);
			return this;
		}

		private final Deque<VersionElement> elements = new ArrayDeque<>(); 
		
		private APIVersionLifecycle lifecycle = APIVersionLifecycle.ACTIVE;
		
		private APIVersion next = null;

		private APIVersion previous = null;
		
		private Instant terminationDate = null;
	}

	/** The version elements used to identify the version, in the order in which they appear in the version text. */
	private final List<VersionElement> version;

	/** The version's lifecycle. */
	private final APIVersionLifecycle lifecycle;

	/** The date that the version has been terminated, or null if it has no termination date. */
	private final Instant terminationDate;

	/** The next version. This is the version that has been modified from this version. */
	private final APIVersion next;

	/** The previous version. This is the version from which this version has been modified. */
	private final APIVersion previous;
}
