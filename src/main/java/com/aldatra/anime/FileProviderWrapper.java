/*
 * Adds nothing to FileProvider; all behavior is inherited unchanged.
 */
package com.aldatra.anime;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
