package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryTransferManager
import com.zalrebex.zangi.socios.screens.SCInfoBaseFragmentView
import java.lang.ref.WeakReference

/**
 * A member's profile screen: the avatar with the actions, media, information and objectives tabs
 * of SCInfoBaseFragmentView, filled by the ProfileEditFragment model. Opened with the arguments
 * isMyProfile, isPending, contactExId, contactNumber and contactEmail.
 */
class ContactProfileFragment : BaseCallScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = arguments ?: Bundle()
        val isMyProfile = args.getBoolean("isMyProfile", false)
        val isPending = args.getBoolean("isPending", false)
        // On the user's own profile, the registered user id is used and contactNumber is ignored.
        val number = if (isMyProfile) PhoneUtils.getCurrentRegisteredUserId() else args.getString("contactNumber")
        // The containsKey check makes a missing id null rather than 0.
        val extId = if (args.containsKey("contactExId")) args.getLong("contactExId") else null

        // The model is scoped to this fragment, so onActivityResult gets this same instance.
        val profileModel = ViewModelProvider(this).get(ProfileEditFragment::class.java)
        // Runs before getProfile is read below. The second argument is true for another member's
        // profile.
        profileModel.setupInfoPage(requireActivity(), !isMyProfile, extId, number, isPending)

        val view = SCInfoBaseFragmentView(requireContext(), isMyProfile, profileModel.getProfile(), isPending)
        // The screen lays itself out from its frame, as the tab screens do: the screen's width and
        // the navigation-bar height setting.
        view.frame = Frame(0f, 0f, BaseCallScreenFragment.getSettings().screenWidth.toFloat(),
                BaseCallScreenFragment.getSettings().navigationBarHeight.toFloat())
        // Falls back to a vertical LinearLayoutManager when the model has none.
        view.actionsScreen.actionsRecyclerView.layoutManager = profileModel.getLinearLayoutManager() ?: LinearLayoutManager(context)
        view.actionsScreen.actionsRecyclerView.adapter = profileModel.getHeaderAdapter()
        view.profileScreen.recyclerView.adapter = profileModel.getPhotoGridAdapter()
        view.infoScreen.infoScreenRecycler.adapter = profileModel.getInfoPageAdapter()
        // The views hold the model only through weak references.
        view.infoScreen.delegate = WeakReference(profileModel)
        view.goalScreen.delegate = WeakReference(profileModel)
        view.scAvatarView.setDelegate(WeakReference(profileModel))
        profileModel.setProgressBar(view.actionsScreen.progressBar)
        profileModel.setMediaProgressBar(view.profileScreen.progressBar)

        // The pages follow the tab order: actions only for another member's accepted profile.
        val pages = ArrayList<FrameLayout>()
        if (!isMyProfile && !isPending) pages.add(view.actionsScreen)
        pages.add(view.profileScreen)
        pages.add(view.infoScreen)
        pages.add(view.goalScreen)
        // Without a header grid adapter, the pager gets no adapter and shows no pages.
        profileModel.getHeaderGridAdapter()?.let {
            it.setPages(pages)
            view.viewPager.adapter = it
        }
        return view
    }

    // The profile media screen's save leaves what it uploaded in the transfer manager; the media
    // page adds it (a back from that screen leaves the manager empty).
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        val profileModel = ViewModelProvider(this).get(ProfileEditFragment::class.java)
        // The lists are copied out of the transfer manager before use.
        val photos = ArrayList(GalleryTransferManager.getPhotoModels())
        val videos = ArrayList(GalleryTransferManager.getVideoModels())
        // Nothing is uploaded when the matching list is empty.
        if (requestCode == MainActivity.IMAGE_REQUEST_CODE && photos.isNotEmpty()) profileModel.uploadMediaList(photos)
        if (requestCode == MainActivity.VIDEO_REQUEST_CODE && videos.isNotEmpty()) profileModel.uploadPhotos(videos)
    }
}
