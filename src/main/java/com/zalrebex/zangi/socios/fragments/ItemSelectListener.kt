/*
 * Handles the string picked in a ProfileEditFragment dialog by comparing it with the localized On
 * text, then the Off text, then the preview text. Each matching branch starts a background thread
 * that writes true, writes false, or removes the "NOTIFICATION" key for every number in
 * outer.numbers. It then sets the header row at position to the matching text, redraws that row,
 * and dismisses the current dialog. The context is read through a Ref holder, so it must be set
 * before a selection arrives. Every instance shares one BooleanPreferences kept in the companion.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Context
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.managers.BooleanPreferences
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.DialogUtils
import kotlin.jvm.internal.Ref
import java.lang.ref.WeakReference

class ItemSelectListener(
    private val outer: ProfileEditFragment,
    private val context: Ref.ObjectRef<Context?>,
    private val position: Int
) : AlertDialogHelper.Listener {

    /**
     * The branches are tested in order. The third one also runs when previewTextId is null,
     * whatever string was picked.
     */
    override fun onItemSelected(_itemStr: String) {
        // The preferences object is held by the companion for the app's lifetime and handed to
        // the writers through a weak reference, which therefore stays set while they run.
        val reference = WeakReference(preferences)
        context.element.also {
            if (_itemStr == it!!.getString(R.string.on)) {
                // When outer.numbers is null nothing happens, and the dialog is not dismissed
                // either.
                outer.numbers?.also { jids ->
                    Thread(EnableNotificationRunnable(jids, this, reference)).start()
                    // The row text changes right away on this thread. It does not wait for the
                    // background write to finish.
                    outer.getHeaderAdapter()?.items?.also { list ->
                        list[position]?.also { model ->
                            model.descriptionText = context.element!!.resources.getString(R.string.on)
                        }
                    }
                    // notifyItemChanged redraws only this row, so the new description appears
                    // without rebinding the whole header.
                    outer.getHeaderAdapter()?.notifyItemChanged(position)
                    DialogUtils.dismissCurrentDialog()
                }
            } else if (_itemStr == context.element!!.getString(R.string.off)) {
                outer.numbers?.also { jids ->
                    Thread(DisableNotificationRunnable(jids, this, reference)).start()
                    outer.getHeaderAdapter()?.items?.also { list ->
                        list[position]?.also { model ->
                            model.descriptionText = context.element!!.resources.getString(R.string.off)
                        }
                    }
                    outer.getHeaderAdapter()?.notifyItemChanged(position)
                    DialogUtils.dismissCurrentDialog()
                }
            } else if (outer.previewTextId == null || _itemStr == context.element!!.getString(outer.previewTextId!!)) {
                // This branch starts SetNotificationRunnable, which removes each key instead of
                // writing a value.
                outer.numbers?.also { jids ->
                    Thread(SetNotificationRunnable(jids, this, reference)).start()
                    if (outer.previewTextId != null) {
                        outer.getHeaderAdapter()?.items?.also { list ->
                            list[position]?.also { model ->
                                model.descriptionText = context.element!!.resources.getString(
                                        outer.previewTextId!!
                                    )
                            }
                        }
                        outer.getHeaderAdapter()?.notifyItemChanged(position)
                    } else {
                        // No default text yet: pick it from the preview setting
                        if (reference.get()?.getBoolean("com.zalrebex.sociosnetwork.SHOW_PREVIEW")!!) {
                            // SHOW_PREVIEW true picks the default-on text and false picks the
                            // default-off text. The id is kept in outer.previewTextId, so later
                            // picks must match that text to reach this branch.
                            outer.previewTextId = R.string.show_preview_default_on
                        } else {
                            outer.previewTextId = R.string.show_preview_default_off
                        }
                        outer.getHeaderAdapter()?.items?.also { list ->
                            list[position]?.also { model ->
                                model.descriptionText = context.element!!.resources.getString(
                                        outer.previewTextId!!
                                    )
                            }
                        }
                        outer.getHeaderAdapter()?.notifyItemChanged(position)
                    }
                    DialogUtils.dismissCurrentDialog()
                }
            }
        }
    }

    /**
     * Multiple selections are ignored, so only single picks change any setting.
     */
    override fun onItemsSelected(_strList: List<String>) {
    }

    companion object {
        private val preferences = BooleanPreferences()
    }
}
