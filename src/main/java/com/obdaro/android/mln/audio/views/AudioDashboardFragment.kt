/*
 * Shows a slide-in dashboard that controls the media session whose token arrives in the fragment
 * arguments. The fragment acts as the view for AudioDashPresenter, which pushes button state,
 * timeline, position and metadata into AudioDashboardViewGroup. Button clicks and seek bar drags
 * go back to the presenter. An options menu item or a tap on the click-out view toggles
 * visibility, animates slideAmount, and attaches or detaches the presenter. The presenter is built
 * in onActivityCreated, so toggling before that fails on an uninitialized lateinit.
 */
package com.obdaro.android.mln.audio.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.SeekBar
import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.obdaro.android.tools.data.AppColorUtils

/**
 * Fragment for controlling the audio player services.
 *
 */
class AudioDashboardFragment : Fragment(), View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        AudioDashPresenter.View {
    
    /**
     * The activity implements this to remove the dashboard; releaseSession skips the call when the
     * activity does not implement it.
     */
    interface DashboardHost {
        fun onRemoveDashboard(dashboard: AudioDashboardFragment)
    }
    companion object {
        /**
         * Prefixing the class's simple name keeps the key distinct from other extras in the same
         * bundle.
         */
        private val ARGS_SESSION_TOKEN = AudioDashboardFragment::class.java.simpleName + ".ARGS_SESSION_TOKEN"
        /**
         * Slide duration in milliseconds for both opening and closing.
         */
        private const val ANIMATION_DURATION = 333L

        /**
         * Create a new audio dashboard to control the media session
         *
         * @param token media session token
         */
        @JvmStatic
        fun newInstance(token: MediaSessionCompat.Token): AudioDashboardFragment {
            return AudioDashboardFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARGS_SESSION_TOKEN, token)
                }
            }
        }
    }

    private lateinit var clickOutView: View
    private lateinit var dashboardView: AudioDashboardViewGroup
    private lateinit var token: MediaSessionCompat.Token
    private lateinit var presenter: AudioDashPresenter
    private lateinit var optionsIcon: Drawable

    /**
     * Holds the thumb position while the user drags, so presenter-driven updates cannot pull the
     * thumb back mid-drag; it is null at all other times.
     */
    private var userSeeking: Int? = null

    // state
    var isDashVisible: Boolean = false
        private set
    /**
     * Kept so a toggle during a slide can cancel the running animation before starting the
     * opposite one.
     */
    private var visibleAnimation: ObjectAnimator? = null

    /**
     * The state flips before the animator is created, so createAnimator receives the new target:
     * true slides to 1, false slides to 0.
     */
    fun toggleVisible() {
        isDashVisible = !isDashVisible
        visibleAnimation?.cancel()
        visibleAnimation = createAnimator(isDashVisible).apply { start() }

        if (isDashVisible) {
            presenter.attachView(this)
        } else {
            presenter.detachView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment created without newInstance has no token, so this throws instead of building
        // a presenter with nothing to control.
        this.token = arguments.getParcelable(ARGS_SESSION_TOKEN) ?:
                throw IllegalStateException("Unable to create audio dashboard fragment without a token")

        // Without this call onCreateOptionsMenu is never invoked and the toggle item would not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.fragment_audio_dashboard, container, false)
        // A layout whose content_root is not an AudioDashboardViewGroup fails here with the
        // resource name, not later with a cast error.
        this.dashboardView = view.findViewById(R.id.content_root) as? AudioDashboardViewGroup ?:
                throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.content_root)}" +
                        " and type ${AudioDashboardViewGroup::class.java.simpleName}")
        dashboardView.setControlListener(this)
        dashboardView.setSeekBarListener(this)

        clickOutView = view.findViewById<View>(R.id.dash_click_out) ?:
                throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.dash_click_out)}" +
                        " and type ${View::class.java.simpleName}")
        clickOutView.setOnClickListener(this)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context: Context = activity!!
        optionsIcon = ContextCompat.getDrawable(context, R.drawable.ic_audio_dash)!!.apply {
            colorFilter = AppColorUtils.createInvertibleFilter()
        }
        val interactor = MediaSessionInteractor.Impl(context, token)
        presenter = AudioDashPresenter(interactor)
    }

    /**
     * This pairs with the detach in onStop, so a dashboard left open reconnects when the fragment
     * is started again.
     */
    override fun onStart() {
        super.onStart()
        if (isDashVisible) {
            presenter.attachView(this)
        }
    }

    override fun onStop() {
        super.onStop()
        presenter.detachView()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // The item has no id, so onOptionsItemSelected recognises it by comparing its title with
        // the same string.
        menu?.add(Menu.NONE, Menu.NONE, Menu.FIRST, R.string.audio_dashboard)?.setIcon(optionsIcon)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if(item?.title == getString(R.string.audio_dashboard)){
            toggleVisible()
            true
        }else{
            super.onOptionsItemSelected(item)
        }
    }

    override fun updateState(hasNext: Boolean, hasPrevious: Boolean, isLoading: Boolean, isPlaying: Boolean) {
        dashboardView.setHasNext(hasNext)
        dashboardView.setHasPrevious(hasPrevious)
        // Loading takes precedence: isLoading=true with isPlaying=true shows the loading mode, not
        // playing.
        when {
            isLoading -> dashboardView.setPlayModeLoading()
            isPlaying -> dashboardView.setPlayModePlaying()
            else -> dashboardView.setPlayModePaused()
        }
    }

    override fun setTimeline(isEnabled: Boolean, isSeekable: Boolean) {
        dashboardView.setPositionEnabled(isEnabled)
    }

    override fun setPosition(positionMs: Int, durationMs: Int) {
        // Example: with the user dragging at 42000 and the presenter reporting 40000, the bar
        // stays at 42000.
        dashboardView.updatePosition(userSeeking ?: positionMs, durationMs)
    }

    override fun setMetadata(metadata: AudioMetadata?) {
        dashboardView.setTitle(metadata?.title)
        dashboardView.setStationImage(metadata?.iconUrl)
        dashboardView.setAuthor(metadata?.description)
    }

    override fun releaseSession() {
        (activity as? DashboardHost)?.onRemoveDashboard(this)
    }


    /**
     * Only the click-out view and the three control buttons are registered here, so any other id
     * throws.
     */
    override fun onClick(view: View?) = when(view?.id) {
        clickOutView.id -> toggleVisible()
        R.id.prevButton -> presenter.skipToPrevious()
        R.id.playButton -> presenter.pausePlay()
        R.id.nextButton -> presenter.skipToNext()
        else -> throw IllegalArgumentException("Received onClick for unknown view $view")
    }

    override fun onProgressChanged(view: SeekBar?, progress: Int, fromUser: Boolean) {
        // Programmatic progress changes from updatePosition arrive with fromUser false and are
        // ignored, which avoids feedback to the presenter.
        if(fromUser) {
            userSeeking = progress
            presenter.onPositionChanged(progress)
        }
    }

    override fun onStartTrackingTouch(seekbar: SeekBar?) {
        // The current position is seeded so a touch that never moves the thumb still seeks on
        // release.
        userSeeking = dashboardView.seekPosition
    }

    override fun onStopTrackingTouch(seekbar: SeekBar?) {
        // -1 means no seek. userSeeking is cleared first so setPosition follows the presenter
        // again.
        val seekPosition = userSeeking ?: -1
        userSeeking = null
        if(seekPosition > -1) {
            presenter.seekTo(seekPosition)
        }
    }

    private fun createAnimator(visible: Boolean): ObjectAnimator {
        // ObjectAnimator sets "slideAmount" by name, so the view group needs a matching
        // setSlideAmount setter.
        return ObjectAnimator.ofFloat(dashboardView, "slideAmount", if (visible) 1f else 0f).apply {
            duration = ANIMATION_DURATION
            interpolator = DecelerateInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationStart(animation: Animator?) {
                    // The dashboard is made visible in both directions so the closing slide can be
                    // seen. The click-out layer appears only when opening and disappears as soon
                    // as closing begins.
                    dashboardView.visibility = View.VISIBLE
                    clickOutView.visibility = if (visible) View.VISIBLE else View.GONE
                }

                override fun onAnimationEnd(animation: Animator?) {
                    if (!visible) {
                        // The dashboard is hidden only after a closing slide has run, which leaves
                        // it out of layout and touch handling.
                        dashboardView.visibility = View.GONE
                    }
                }
            })
        }
    }


}
