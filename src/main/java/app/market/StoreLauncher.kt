package app.market

import android.app.Activity
import android.content.Intent
import android.net.Uri

abstract class StoreLauncher {
  enum class Store(
    val appMarketUrl: String,
    val appWebUrl: String,
    val moreMarketUrl: String,
    val moreWebUrl: String
  ) {
    PLAY_STORE(
      "market://details?id=%s",
      "https://play.google.com/store/apps/details?id=%s",
      "market://search?q=pub:%s",
      "https://play.google.com/store/apps/developer?id=%s"
    ),
    AMZ(
      "amzn://apps/android?p=%s",
      "http://www.amazon.com/gp/mas/dl/android?p=%s",
      "amzn://apps/android?p=%s&showAll=1",
      "http://www.amazon.com/gp/mas/dl/android?p=%s&showAll=1"
    )
  }

  abstract val store: Store
  abstract val publisherName: String

  /**
   * Building app market URL.
   *
   * @param appId App id.
   * @return Formatted URL.
   */
  fun buildMarketUrl(appId: String): String {
    return String.format(
      store.appMarketUrl,
      appId
    )
  }
  /**
   * Building app web URL.
   *
   * @param appId App id.
   * @return Formatted URL.
   */
  fun buildWebUrl(appId: String): String {
    return String.format(
      store.appWebUrl,
      appId
    )
  }
  /**
   * Building publisher market URL.
   *
   * @param publisherName Publisher name.
   * @return Formatted URL.
   */
  fun buildPublisherMarketUrl(publisherName: String): String {
    // The name is inserted as is, without URL encoding, so a name with spaces or "&" changes the
    // query.
    return String.format(
      store.moreMarketUrl,
      publisherName
    )
  }
  /**
   * Building publisher web URL.
   *
   * @param publisherName Publisher name.
   * @return Formatted URL.
   */
  fun buildPublisherWebUrl(publisherName: String): String {
    return String.format(
      store.moreWebUrl,
      publisherName
    )
  }
  /**
   * Open developer page in store.
   *
   * @param activity Parent activity.
   */
  fun openDeveloperPage(activity: Activity) {
    // Passes a fixed name; with Amazon it is replaced by publisherName.
    openPublisherPage(
      activity,
      "Example Publisher"
    )
  }
  /**
   * Open publisher page in store.
   *
   * @param activity      Parent activity.
   * @param publisherName Publisher name.
   */
  fun openPublisherPage(activity: Activity, publisherName: String) {
    // Amazon always uses this launcher's own publisher name.
    val name = if (store === Store.AMZ) {
      this.publisherName
    } else {
      publisherName
    }
    val marketUrl = buildPublisherMarketUrl(name)
    val webUrl = buildPublisherWebUrl(name)
    try {
      // The store app link is tried first; if no app can handle it the web URL is opened instead,
      // and if that also fails the call does nothing.
      activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)))
    } catch (e: Exception) {
      try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)))
      } catch (e1: Exception) {
      }
    }
  }
  /**
   * Open app page in store.
   *
   * @param activity Parent activity.
   * @param appId    App id.
   */
  fun openAppPage(activity: Activity, appId: String) {
    val marketUrl = buildMarketUrl(appId)
    val webUrl = buildWebUrl(appId)
    try {
      // Same fallback as openPublisherPage: the market link first, then the web link, and failures
      // of both are ignored.
      activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)))
    } catch (e: Exception) {
      try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)))
      } catch (e1: Exception) {
      }
    }
  }

  companion object

}
