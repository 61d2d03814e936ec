package com.netease.cloudmusic.mini.common

/**
 * Implemented by a page that handles the back key itself; returns true when it did.
 */
interface OnBackPressCallback {
    fun onBackPressed(): Boolean
}
