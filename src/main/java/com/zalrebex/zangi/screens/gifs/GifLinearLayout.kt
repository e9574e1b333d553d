/*
 * Shows Giphy search results for searchedText in a horizontal RecyclerView, with a lazily built
 * overlay that holds a looping Lottie loading animation and a no-results label. Callers set
 * searchedText and call update, which skips a repeat of the last search, swaps the list for the
 * loading overlay and searches from offset 0. GifSearchAdapter calls back through updateSearch for
 * further pages, and long presses are passed on to the delegate. The result callback drops
 * responses for text that is no longer current. It then shows either the list or the no-results
 * label and appends the results to the adapter.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.GiphyManager
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.giphy.GiphySearchApi
import com.zalrebex.zangi.utils.AppUtils

class GifLinearLayout(context: Context?) : LinearLayout(context), GifSearchAdapter.GifSearchListener {
    private var adapterView: RecyclerView? = null
    private val presenter: GiphySearchApi = GiphyManager()

    var delegate: GifLongPressDelegate? = null
    var searchedText: String? = null
    /**
     * Text of the last search started. It is cleared when a first page comes back empty, so that
     * the same text can be searched again.
     */
    private var lastSearchText: String? = null

    private var gifHorizonatalPreviewAdapter: GifSearchAdapter? = null
    private val loadingView = LottieAnimationView(context)
    private val textView = TextView(context)
    private val list = ArrayList<GiphyResult>()
    private var _noResult: RelativeLayout? = null
    /**
     * Built on first access, which is the addView(noResult) call in init. Later accesses return
     * the same view.
     */
    private val noResult: RelativeLayout
        private get() {
            if (_noResult == null) {
                _noResult = RelativeLayout(context)
                val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                _noResult!!.layoutParams = layoutParams
                _noResult!!.setBackgroundColor(context!!.resources.getColor(R.color.color_black_trans_60))
                loadingView.setAnimation("loading.json")
                loadingView.loop(true)
                val params2 = RelativeLayout.LayoutParams(AppUtils.scaleDpToPx(50), AppUtils.scaleDpToPx(50))
                params2.addRule(RelativeLayout.CENTER_IN_PARENT)
                loadingView.layoutParams = params2
                loadingView.visibility = View.GONE
                _noResult!!.addView(loadingView)
                textView.text = resources.getString(R.string.no_results)
                textView.gravity = Gravity.CENTER
                textView.visibility = View.GONE
                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                textView.layoutParams = params
                _noResult!!.addView(textView)
            }
            return _noResult!!
        }

    interface GifLongPressDelegate {
        fun onGifLongPressFromGifLinearLayout(giphyResult: GiphyResult?)
    }

    override fun onGifLongPress(giphyResult: GiphyResult) {
        delegate?.onGifLongPressFromGifLinearLayout(giphyResult)
    }

    /**
     * A null searchedText counts as empty. Example: while lastSearchText is null, a first call
     * with searchedText null goes on, because "" differs from null; a second identical call
     * returns at once.
     */
    fun update() {
        if (searchedText == null) {
            searchedText = ""
        }
        if (lastSearchText == searchedText) {
            return
        }
        // The list is taken off screen while loading and added back only when results arrive.
        removeView(adapterView)
        noResult.visibility = View.VISIBLE
        textView.visibility = View.GONE
        loadingView.visibility = View.VISIBLE
        loadingView.playAnimation()
        // When tag equals 0, the loading overlay is shown but no search is started.
        if (tag == 0) {
            return
        }
        searchGipysWithText(searchedText, 0)
    }
    /**
     * The text argument is only compared with lastSearchText to decide whether to clear the
     * adapter, and the query itself is built from searchedText. An offset of -1 keeps the
     * adapter's current resultOffset.
     */
    fun searchGipysWithText(text: String?, offiset: Int) {
        val sameAsLastSearch = lastSearchText == text
        if (!sameAsLastSearch) {
            gifHorizonatalPreviewAdapter?.clearResults()
        }
        // Recorded before the response arrives, so an update with the same text while this search
        // is pending returns early.
        lastSearchText = searchedText

        if (offiset != -1) {
            gifHorizonatalPreviewAdapter!!.requestedOffset = offiset
            gifHorizonatalPreviewAdapter!!.resultOffset = offiset
        }
        val searchWord = if (searchedText == null || searchedText!!.isEmpty()) "" else searchedText
        val requestOffset = gifHorizonatalPreviewAdapter!!.resultOffset
        presenter.searchGifs(searchWord!!, requestOffset) { results: List<GiphyResult>? ->
				if (searchWord != (searchedText ?: "")) {
					return@searchGifs
				}
				loadingView.visibility = View.GONE
				loadingView.cancelAnimation()
				// Only an empty first page shows the no-results label. An empty later page leaves
				// the current list visible.
				if ((results == null || results.isEmpty()) && requestOffset == 0) {
					noResult.visibility = View.VISIBLE
					textView.visibility = View.VISIBLE
					lastSearchText = null
				} else {
					textView.visibility = View.GONE
					noResult.visibility = View.GONE
					if (adapterView?.parent == null) {
						addView(adapterView)
					}
				}
				if (results != null) {
					gifHorizonatalPreviewAdapter?.addResults(results)
				}
			}
    }

    /**
     * Called by the adapter to fetch the page that starts at offset.
     */
    override fun updateSearch(offset: Int) {
        searchGipysWithText(searchedText, offset)
    }

    /**
     * The view starts hidden. The RecyclerView gets a fixed 100 dp height and its adapter here,
     * but only the overlay is added until results arrive.
     */
    init {
        if (context != null) {
            adapterView = RecyclerView(context)
        }
        visibility = View.GONE
        setBackgroundColor(ContextCompat.getColor(context!!, R.color.color_white))
        val listLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.scaleDpToPx(100))
        gifHorizonatalPreviewAdapter = GifSearchAdapter(list, context)
        gifHorizonatalPreviewAdapter?.listener = this
        adapterView?.layoutManager = listLayoutManager
        adapterView?.layoutParams = params
        adapterView?.setHasFixedSize(true)
        adapterView?.adapter = gifHorizonatalPreviewAdapter
        addView(noResult)
    }
}
