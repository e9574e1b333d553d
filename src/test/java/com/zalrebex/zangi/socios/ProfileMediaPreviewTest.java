package com.zalrebex.zangi.socios;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static com.zalrebex.zangi.screens.settings.SignedInHome.find;
import static com.zalrebex.zangi.screens.settings.SignedInHome.shownIn;
import static com.zalrebex.zangi.screens.settings.SignedInHome.startNext;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.choose;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.fillMediaStore;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.openMyProfile;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.pickAndSave;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.position;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.tapAddTile;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.adapter2.ProfileListAdapter;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.socios.components.EventItem2;
import com.zalrebex.zangi.socios.media.SCProfileMediaGaleryActivity;
import com.zalrebex.zangi.socios.screens.SCProfileItemView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * My profile's media page with a picture (hill.jpg, red) and a video added from its add tiles; the
 * picture's tile opens the preview, whose rows show the picture (the viewer) and a menu (Take,
 * Choose, Change description, Delete). The preview's description and Choose photo are in
 * ProfileMediaDescriptionTest and ProfileMediaReplaceTest: the stored media outlive a test's
 * application, and the app finds a stored item by its file name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileMediaPreviewTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void thePictureOpensTheProfileMediaScreenShowingIt() throws Exception {
        SignedInHome.signUp("preview.viewer@example.org");
        Activity preview = openPreview(openMyProfile(SignedInHome.openMoreTab()), fillMediaStore());
        row(preview, 0).imageView.performClick();
        Activity viewer = startNext();
        // One page only: the viewer holds just the tapped picture, not the video beside it.
        assertEquals(1, ((SCProfileMediaGaleryActivity) viewer).getMyViewPager().getAdapter().getCount());
        ImageView shown = viewer.findViewById(R.id.image_view);
        // The picture loads asynchronously; colour gives 0 until a bitmap is drawn, so this is
        // polled.
        assertTrue(waitFor(() -> colour(shown.getDrawable()) == Color.RED));
    }

    /** Adds a picture and a video on my profile's media page and opens the preview from the picture's tile. */
    static Activity openPreview(Activity profile, File[] media) {
        // false means the picture tile, so media[1] (hill.jpg) is added. true below means the
        // video tile, so media[2] (walk) is added.
        tapAddTile(profile, false);
        pickAndSave(profile, choose(profile), false, media[1]);
        tapAddTile(profile, true);
        pickAndSave(profile, choose(profile), true, media[2]);
        // position is negative until the picture's tile is shown, so the tap waits for it.
        assertTrue(waitFor(() -> position(profile, media[1].getPath()) >= 0));
        tile(profile, position(profile, media[1].getPath())).performClick();
        return startNext();
    }

    private static RecyclerView list(Activity preview) {
        return find(shownIn(preview).getView(), RecyclerView.class);
    }

    static SCProfileItemView row(Activity preview, int position) {
        RecyclerView list = list(preview);
        // Only laid-out rows have a view holder, so the list scrolls first and then waits for a
        // layout pass that binds the row.
        list.scrollToPosition(position);
        assertTrue(waitFor(() -> !list.isLayoutRequested() && list.findViewHolderForAdapterPosition(position) != null));
        return (SCProfileItemView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The names (less their extension) of the pictures the preview's rows show. */
    static List<String> shown(Activity preview) {
        List<String> names = new ArrayList<>();
        // split takes a regular expression, hence the escaped dot. "/x/hill.jpg" gives "hill", and
        // "walk" has no dot, so it stays "walk".
        for (EventItem2 item : ((ProfileListAdapter) list(preview).getAdapter()).getItems()) names.add(new File(item.getOwner()).getName().split("\\.")[0]);
        return names;
    }

    /** The colour at the middle of the drawn picture, or 0. */
    private static int colour(Drawable drawn) {
        // A placeholder, a drawable that is not a bitmap, or one not yet loaded gives 0, so a
        // waiting caller keeps polling.
        if (!(drawn instanceof BitmapDrawable) || ((BitmapDrawable) drawn).getBitmap() == null) return 0;
        Bitmap bitmap = ((BitmapDrawable) drawn).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Decoding can shift the channels a little, so a near-red pixel such as (230, 20, 20)
        // counts as Color.RED. Any other pixel is returned as it is.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60 ? Color.RED : pixel;
    }
}
