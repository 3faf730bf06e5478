package com.calvanor.common;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileProviderUtils {

	// A content Uri through the app's FileProvider, the authority that AndroidApi.InstallApp uses.
	public static Uri getUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
	}
}
