/*
 * Kinds of file reply returned by getFileResponseType in the file reply classes.
 */
package netbank.firm.model;

public enum FileResponseType {
	UPLOAD, DOWNLOAD, STATIC, DATA, GM_UPLOAD, GM_DOWNLOAD, GM_STATIC, GM_DATA
}
