/*
 * Two static helpers rewrite element ID strings. One shortens old-form SVC volume IDs; the other
 * upper-cases an ID but keeps the case of a volume's last field on SVC and XIV. Both split on the
 * separator from ECConstants.
 */
package com.ibm.replication.util;

import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ECConstants;

import java.util.Locale;

/**
 * Normalizes element IDs (fields joined by ':', such as SVC:VOL:CLUSTER1:12) that users and older
 * clients give.
 */
public final class ElementIDUtils {

	private static final String SEP = ECConstants.stringSeparator();

	private ElementIDUtils() {
	}

	/**
	 * Converts an SVC volume ID of the old format, which had more than four fields, to the current
	 * type:VOL:cluster:vdiskID by dropping the fourth field (and any after the fifth), as the
	 * database migration does. Any other ID is returned unchanged.
	 */
	public static String convertOldSVCVolID(String elementID) {
		if (!SVCUtils.isSVCEntity(elementID)) {
			return elementID;
		}
		String[] parts = elementID.split(SEP);
		// With five fields t, v, c, x, n the result is t:v:c:n; any sixth field and beyond is
		// lost, and four or fewer fields leave the ID unchanged.
		if (parts.length > 4 && ECConstants.volumeConstant().equalsIgnoreCase(parts[1])) {
			return parts[0] + SEP + parts[1] + SEP + parts[2] + SEP + parts[4];
		}
		return elementID;
	}

	/**
	 * Upper-cases an element ID. The last field of an SVC or XIV volume ID may be the volume's
	 * nickname instead of its ID, so that field keeps its case.
	 */
	public static String elementStringToUpperCase(String elementID) {
		if (elementID == null) {
			return null;
		}
		// The -1 limit keeps trailing empty fields, so an ID ending in the separator still counts
		// its last, empty field.
		String[] parts = elementID.split(SEP, -1);
		boolean nicknamed = parts.length > 2 && ECConstants.volumeConstant().equalsIgnoreCase(parts[1])
				&& (SVCUtils.isSVCEntity(elementID) || XIVUtils.isXIVEntity(elementID));
		if (!nicknamed) {
			return elementID.toUpperCase(Locale.ENGLISH);
		}
		int last = elementID.lastIndexOf(SEP);
		// Everything from the last separator on keeps its case; for example a volume ID ending in
		// :MyVol keeps MyVol.
		return elementID.substring(0, last).toUpperCase(Locale.ENGLISH) + elementID.substring(last);
	}
}
