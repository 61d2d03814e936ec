/*
 * Fetches the recommended playlist through PlayListDataSource's recommend API and returns its
 * ApiResult unchanged.
 */
package com.netease.cloudmusic.minisdk.playlist

import com.netease.cloudmusic.mini.net.api.ApiResult
import com.netease.cloudmusic.minisdk.playlist.bean.RecommendPlayListData

suspend fun requestRecommend(): ApiResult<RecommendPlayListData> {
    return PlayListDataSource.recommendApi().getRecommendPlayList()
}
