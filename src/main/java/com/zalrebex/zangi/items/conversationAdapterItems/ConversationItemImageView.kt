/*
 * A RoundImageView subclass that adds only a nullable string tag field.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import com.zalrebex.zangi.mediabrowser.RoundImageView

class ConversationItemImageView(context: Context) : RoundImageView(context) {
    var imageTag: String? = null
}
