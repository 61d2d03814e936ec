/*
 * Runs the recommendation request on the IO dispatcher. It then calls onSuccess with a non-empty
 * song list, or onError with type 10001, in the caller's context.
 */
package com.netease.cloudmusic.minisdk.playlist

import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.player.bean.OpenMusicInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchRecommend(
    onSuccess: suspend (List<OpenMusicInfo>) -> Unit,
    onError: (ERROR) -> Unit,
) {
    val result = withContext(Dispatchers.IO) { requestRecommend() }
    if (result.isSuccess) {
        val songList = result.data?.songListVoList.orEmpty()
        if (songList.isNotEmpty()) {
            onSuccess(songList)
        } else {
            // A successful response whose data is null or whose list is empty is still reported as
            // an error, with no cause or code.
            onError(ERROR(type = 10001, message = "Empty recommend playlist"))
        }
    } else {
        onError(
            ERROR(
                cause = result.exception,
                type = 10001,
                message = result.message,
                code = result.code,
            )
        )
    }
}
