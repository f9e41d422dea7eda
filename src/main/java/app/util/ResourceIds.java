package app.util;

/** Holder for arrays of attribute resource ids.
 *
 */
public final class ResourceIds {
	
	/** Attribute id arrays used for styleables. */
	public static final class StyleAttrs {
		/**
		 * Each array keeps consecutive ids in order, so a styleable index is the position in its
		 * array.
		 */
		public static final int[] primaryAttrs = {
			2130771969, 2130771970, 2130771971,
			2130771972, 2130771973, 2130771974,
			2130771975, 2130771976, 2130771977
		};
		public static final int[] secondaryAttrs = {
			2130771978, 2130771979, 
			2130771980, 2130771981,
			2130771982, 2130771983,
			2130771984, 2130771985
		};
		/**
		 * Shared zero-length array for styleables with no attributes.
		 */
		public static final int[] emptyAttrs = new int[0];
	}
}
