package com.netease.cloudmusic.minisdk.playlist

import com.netease.cloudmusic.mini.net.api.ApiResult
import com.netease.cloudmusic.minisdk.playlist.bean.RecommendPlayListData
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import retrofit2.http.GET

object PlayListDataSource {

    interface RecommendApi {
        @GET("openapi/recommend/playlist")
        suspend fun getRecommendPlayList(): ApiResult<RecommendPlayListData>
    }

    /**
     * Creates a new service proxy from CMRetrofit's retrofit each time it is called.
     */
    fun recommendApi(): RecommendApi = CMRetrofit.retrofit.create(RecommendApi::class.java)
}
