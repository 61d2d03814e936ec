/*
 * Starts recommendation loading in the receiving scope. The given handler catches exceptions
 * thrown by fetchRecommend or its callbacks, and the returned Job allows cancellation.
 */
package com.netease.cloudmusic.minisdk.playlist

import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.player.bean.OpenMusicInfo
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.launchRecommend(
    coroutineExceptionHandler: CoroutineExceptionHandler,
    onSuccess: suspend (List<OpenMusicInfo>) -> Unit,
    onError: (ERROR) -> Unit,
) = launch(coroutineExceptionHandler) {
    fetchRecommend(onSuccess, onError)
}
