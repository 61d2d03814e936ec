/*
 * The data of the recommended playlist answer; the song list may be null.
 */
package com.netease.cloudmusic.minisdk.playlist.bean

import com.netease.cloudmusic.minisdkbase.player.bean.OpenMusicInfo

class RecommendPlayListData(val songListVoList: List<OpenMusicInfo>? = null)
