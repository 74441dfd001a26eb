package com.weldevex.missions;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.weldevex.missions.utils.Logger;
import com.weldevex.missions.utils.MyCheckedAsyncTask;

/**
 * Uploads photos to the blob container of the settings (Config.getAzureConnectionString,
 * Config.getAzureContainer); a photo's blob is named by its token.
 */
public class AzureFileManager {

	private static AzureFileManager instance;

	public static synchronized AzureFileManager getInstance() {
		if (instance == null) {
			instance = new AzureFileManager();
		}
		return instance;
	}

	private static CloudBlockBlob getBlob(String token) throws Exception {
		return CloudStorageAccount.parse(Config.getAzureConnectionString()).createCloudBlobClient()
				.getContainerReference(Config.getAzureContainer()).getBlockBlobReference(token);
	}

	/**
	 * The blob's URL, null when the storage settings are unusable.
	 */
	public static String getFullFilePath(String token) {
		try {
			return getBlob(token).getUri().toString();
		} catch (Exception e) {
			Logger.logE("Error building blob URL for " + token, e);
			return null;
		}
	}

	/**
	 * Uploads the file as blob token on the thread pool; the listener is called on the main
	 * thread after this returns.
	 */
	public MyCheckedAsyncTask<Void> uploadFileAsync(final String token, final String localPath, final SSFinishListener listener) {
		return new MyCheckedAsyncTask<Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				try {
					getBlob(token).uploadFromFile(localPath);
				} catch (Exception e) {
					// MyCheckedAsyncTask takes a failure from the message, which may be null
					throw new Exception("Upload of " + token + " failed: " + e.getMessage(), e);
				}
				return null;
			}

			@Override
			protected void onFinish(boolean success, Void result) {
				listener.onFinish(success, success ? null : new SSError(getErrorMessage()));
			}
		}.showErrorToast(false).execute();
	}
}
