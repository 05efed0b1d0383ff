/*
 * Shows the splash screen, requests symbols on resume and reacts to connectivity. When connected
 * it waits for RXCache.onEnter to publish the login state; when offline it shows an indefinite
 * no-connection snackbar. All subscriptions share one CompositeDisposable, which is cleared on
 * pause and after the first onEnter event.
 */
package mob.exchange.tech.conn.ui.fragments.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkBroadcast
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.common.single_event.SingleEvent
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation

class SplashFragment : BaseFragmentNavigation(){

  private var noConnectionSnackbar: Snackbar? = null
  private var disposableBag = CompositeDisposable()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? =
    inflater.inflate(R.layout.activity_splash, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    setBottomNavigationVisibility(false)
    // Applies the current connection state once at view creation; a null state is skipped.
    NetworkBroadcast.isConnected()?.apply { onNetworkChanged(this) }
  }

  override fun onResume() {
    super.onResume()
    // A failed symbols request is treated as a lost connection and shows the snackbar; success is
    // ignored.
    disposableBag.add(App.api.getSymbols().subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeBy(onError = { onNetworkChanged(false) }))
  }

  override fun onPause() {
    super.onPause()
    // clear disposes the subscriptions but keeps the bag usable for the next onResume.
    disposableBag.clear()
  }

  override fun onNetworkChanged(connected: Boolean) {
    if (connected){
      noConnectionSnackbar?.dismiss()
      disposableBag.add(
        RXCache.onEnter.subscribe(
          {
            RXCache.isLogined().value = SingleEvent(Settings.isLogin())
            // Clearing here also drops the symbols request and this subscription, so the login
            // state is published once.
            disposableBag.clear()
          }, {}
        ) {}
      )
      RXCache.updateSymbols()
    }
    else {
      // Avoids showing a second snackbar while one is visible.
      if (noConnectionSnackbar?.isShown != true) {
        noConnectionSnackbar = activity?.let {
          Snackbar.make(
            it.findViewById(android.R.id.content), getString(R.string.no_connection),
            Snackbar.LENGTH_INDEFINITE
          )
        }
        noConnectionSnackbar?.show()
      }
    }
  }
}
