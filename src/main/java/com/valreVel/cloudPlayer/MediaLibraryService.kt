package com.valreVel.cloudPlayer

import android.content.Context
import unnamed.OnCompleteListener
import unnamed.Task
import unnamed.Logger
import unnamed.PrefUtils2
import unnamed.Upload

class MediaLibraryService {

    /**
     * Stores i under the metadata upload key only after a successful upload; failures are logged
     * and leave the key unchanged.
     */
    class UploadCompleteListener(private val context: Context, private val i: Int) : OnCompleteListener<Upload.Result> {
        override fun onComplete(task: Task<Upload.Result>) {
            if (task.isSuccessful) {
                PrefUtils2.putInt(context, MediaLibraryService.getMetadataUploadKey(), i)
            } else {
                Logger.error(TAG, "error uploading cloud metadata", task.exception)
            }
        }
    }

    /**
     * Suppliers return fresh lists each call; AllScopesSupplier puts local scopes before Drive
     * scopes.
     */
    object DefaultScopesSupplier : () -> List<String> {
        override fun invoke(): List<String> = listOf(*MediaLibraryService.LOCAL_SCOPES)
    }

    object AllScopesSupplier : () -> List<String> {
        override fun invoke(): List<String> = listOf(*MediaLibraryService.LOCAL_SCOPES, *MediaLibraryService.DRIVE_SCOPES)
    }

    object SecondaryScopesSupplier : () -> List<String> {
        override fun invoke(): List<String> = listOf(*MediaLibraryService.SECONDARY_SCOPES)
    }
}
