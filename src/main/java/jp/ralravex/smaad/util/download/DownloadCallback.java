/*
 * Receives the outcome of one download: onSuccess with the open response, or onFailure with the
 * error.
 */
package jp.ralravex.smaad.util.download;

import jp.ralravex.smaad.util.download.model.DownloadResult;

public interface DownloadCallback {
	void onSuccess(DownloadResult result);

	void onFailure(Exception e);
}
