/*
 * A song's id, name and artist, as recommend replies carry them.
 */
package com.netease.cloudmusic.minisdkbase.player.bean

data class OpenMusicInfo(
    val id: String = "",
    val name: String = "",
    val artist: String = "",
)
