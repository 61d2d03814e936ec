/*
 * Hosts web-view fragments in one container. On creation it adds a main fragment tagged
 * miniPlayWebView, built from the launch intent's extras. Later, local broadcasts add or remove a
 * second fragment tagged commonContainerWebView. The open broadcast switches the keyboard to
 * resize mode before adding that fragment. The hide broadcast restores pan mode and removes it, or
 * finishes the activity when its tag names the main fragment. Registered page callbacks hear about
 * create and destroy, onNewIntent passes intent data to the auth login manager, and every resume
 * refreshes user data off the main thread.
 */
package com.netease.cloudmusic.miniui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.netease.cloudmusic.minisdk.login.auth.CloudMusicAuthLoginManager
import com.netease.cloudmusic.minisdkbase.user.ProfileHelper
import com.netease.cloudmusic.miniui.R
import com.netease.cloudmusic.miniui.ui.MiniPlayerUiManager
import com.netease.cloudmusic.miniui.utils.UiConfigUtils
import com.netease.cloudmusic.miniui.webview.WebViewFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MiniPlayerActivity : AppCompatActivity() {

	/**
	 * Tags of fragments this activity added, appended in the order their add transactions are
	 * committed.
	 */
	var fragmentTags = mutableListOf<String>()

	/**
	 * Single instances are kept so that unregisterReceivers removes the same objects that
	 * registerReceivers added.
	 */
	private val hideReceiver = HideReceiver()
	private val openReceiver = OpenReceiver()

	/**
	 * Chooses by the EXTRA_TAG_KEY string: the main tag closes the whole activity, the container
	 * tag removes only that fragment, and any other or missing tag is ignored.
	 */
	inner class HideReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			val extraTag = intent.getStringExtra(EXTRA_TAG_KEY)
			if (extraTag == "miniPlayWebView") {
				finish()
			} else if (extraTag == "commonContainerWebView") {
				// Pan mode is restored before removal, matching the mode onCreate sets for the
				// main page.
				setSoftInputMode(true)
				removeFragmentByTag(extraTag)
			}
		}
	}

	/**
	 * Every ACTION_OPEN_WINDOW broadcast opens the container, using the broadcast intent's own
	 * extras as the fragment arguments.
	 */
	inner class OpenReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			setSoftInputMode(false)
			addCommonContainerFragment(intent)
		}
	}

	/**
	 * Hands the new intent's data URI, as a string, to CloudMusicAuthLoginManager.parseCodeByUrl;
	 * an intent without data is ignored.
	 */
	private fun parseAuthUrl(newIntent: Intent?) {
		newIntent?.data?.let { callbackUri ->
			CloudMusicAuthLoginManager.parseCodeByUrl(callbackUri.toString())
		}
	}

	private fun applyOrientation() {
		// Only on API 26 is no orientation requested; every other version gets sensor landscape.
		val activityOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
			ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
		} else {
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
		}

		requestedOrientation = activityOrientation
	}

	private fun addMiniPlayFragment() {
		val fragmentTag = "miniPlayWebView"
		// Adding is skipped when a fragment with this tag already exists, such as one restored
		// after recreation, so the page is never stacked twice.
		if (supportFragmentManager.findFragmentByTag(fragmentTag) == null) {
			val fragment = WebViewFragment()

			fragment.arguments = createFragmentArguments(intent)

			val fragmentTransaction = supportFragmentManager.beginTransaction()
			fragmentTransaction.add(R.id.container, fragment, fragmentTag)
			// The commit is allowed even after state has been saved, but it may then be lost on
			// restore.
			fragmentTransaction.commitAllowingStateLoss()

			fragmentTags.add(fragmentTag)
		}
	}

	private fun registerReceivers() {
		LocalBroadcastManager.getInstance(this).registerReceiver(hideReceiver, IntentFilter(ACTION_HIDE_WINDOW))
		LocalBroadcastManager.getInstance(this).registerReceiver(openReceiver, IntentFilter(ACTION_OPEN_WINDOW))
	}

	private fun unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(hideReceiver)
		LocalBroadcastManager.getInstance(this).unregisterReceiver(openReceiver)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		// Orientation and keyboard mode are set before super.onCreate; the layout must exist
		// before a fragment can be placed in R.id.container.
		applyOrientation()
		setSoftInputMode(true)

		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_mini_player)
		addMiniPlayFragment()
		registerReceivers()
		// Callbacks fire only after the main fragment is added and the receivers are live.
		dispatchPageCreate()
	}

	override fun onDestroy() {
		// Callbacks hear about destruction before super.onDestroy runs; the receivers are
		// unregistered last.
		dispatchPageDestroy()
		super.onDestroy()
		unregisterReceivers()
	}

	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)
		parseAuthUrl(intent)
	}

	override fun onResume() {
		super.onResume()

		// 每次回到页面后刷新一下用户数据
		lifecycleScope.launch {
			// The refresh runs on the IO dispatcher, and lifecycleScope cancels it if the activity
			// is destroyed.
			withContext(Dispatchers.IO) {
				ProfileHelper.refreshUserData()
			}
		}
	}

	/**
	 * Defaults apply when extras are absent. For example, an empty intent yields show_close=false,
	 * show_load_view=true and initial_url from UiConfigUtils.getLoadUrl(). window_background_color
	 * is copied only when present, so the fragment can tell an absent color from a given one.
	 */
	private fun createFragmentArguments(currIntent: Intent): Bundle {
		return Bundle().apply {
			putBoolean("show_close", currIntent.getBooleanExtra("show_close", false))
			if (currIntent.hasExtra("window_background_color")) {
				putInt("window_background_color", currIntent.getIntExtra("window_background_color", android.R.color.transparent))
			}
			putString("initial_url", currIntent.getStringExtra("initial_url") ?: UiConfigUtils.getLoadUrl())
			putBoolean("show_load_view", currIntent.getBooleanExtra("show_load_view", true))
		}
	}

	private fun dispatchPageDestroy() {
		for (callback in MiniPlayerUiManager.playerPageLifecycleCallbacks) {
			callback.onPageDestroy()
		}
	}

	private fun dispatchPageCreate() {
		for (callback in MiniPlayerUiManager.playerPageLifecycleCallbacks) {
			callback.onPageCreate()
		}
	}

	/**
	 * true selects pan mode for the main page; false selects resize mode for the container
	 * overlay.
	 */
	private fun setSoftInputMode(isMain: Boolean) {
		if (isMain) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
		} else {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
		}
	}

	private fun addCommonContainerFragment(intent: Intent) {
		val fragmentTag = "commonContainerWebView"
		// A second open broadcast while the container exists is ignored, so the new intent's
		// extras are not applied.
		if (supportFragmentManager.findFragmentByTag(fragmentTag) == null) {
			val fragment = WebViewFragment()

			fragment.arguments = createFragmentArguments(intent)

			val fragmentTransaction = supportFragmentManager.beginTransaction()
			fragmentTransaction.add(R.id.container, fragment, fragmentTag)
			fragmentTransaction.commitAllowingStateLoss()

            fragmentTags.add(fragmentTag)
		}
	}

	private fun removeFragmentByTag(tag: String?) {
		// A null tag or a tag with no matching fragment does nothing.
		val fragment = supportFragmentManager.findFragmentByTag(tag)
		if (fragment != null) {
			val fragmentTransaction = supportFragmentManager.beginTransaction()
			fragmentTransaction.remove(fragment)
			fragmentTransaction.commitAllowingStateLoss()
		}
	}

	companion object {
		/**
		 * Senders must use these exact action strings and this extra key for HideReceiver and
		 * OpenReceiver to match.
		 */
		internal const val EXTRA_TAG_KEY = "local_broad_extras_tag"
		internal const val ACTION_HIDE_WINDOW = "com.miniplayer.hideWindow"
		internal const val ACTION_OPEN_WINDOW = "com.miniplayer.openWindow"
	}
}
