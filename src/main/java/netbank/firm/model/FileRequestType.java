/*
 * Kinds of file request; each shown request class returns exactly one of them.
 */
package netbank.firm.model;

public enum FileRequestType {
	STATIC, DATA, GM_STATIC, GM_DATA, GM_UPLOAD, GM_DOWNLOAD
}
