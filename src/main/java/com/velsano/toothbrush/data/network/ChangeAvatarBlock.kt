/*
 * Uploads a local image file as the new avatar: invoking the block wraps the file in a multipart
 * part and sends it through repository.api. It throws when the server reports failure.
 */
package com.velsano.toothbrush.data.network

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class ChangeAvatarBlock(
    private val avatarFile: File,
    private val repository: AuthRepository,
) {

    suspend operator fun invoke() {
        // The file name and a MIME type guessed from the file go into the part headers. The file
        // contents are streamed from disk as the request is written.
        val avatarPart = MultipartBody.Part.createFormData(
            name = "avatar",
            filename = avatarFile.name,
            body = avatarFile.asRequestBody(avatarFile.guessImageMimeType().toMediaType())
        )

        val response = repository.api.changeAvatar(avatarPart)
        if (!response.isSuccess) {
            throw response.toApiException("修改头像失败")
        }
    }
}
