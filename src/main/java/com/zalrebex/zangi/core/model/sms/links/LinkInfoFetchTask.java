/*
 * Builds a link preview off the main thread. For a link still awaiting info, it downloads the page
 * with Jsoup and reads the title, the meta description and a preview image URL. It then scales
 * that image into a square bitmap and saves it as a JPEG. The link's status, title and description
 * are updated in place, and the link is written back through the transport service if that service
 * already holds it. The result then reaches the caller's callback on the main thread through
 * MainThreadCallback.
 */
package com.zalrebex.zangi.core.model.sms.links;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.zangi.core.model.sms.links.enums.MessageLinkStatus;
import com.zalrebex.zangi.core.model.sms.links.interfaces.FetchURICallback;
import com.zalrebex.zangi.core.model.sms.links.interfaces.ILinkInfoFetcher;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.ZangiEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

class LinkInfoFetchTask implements Runnable {
    final LinkInfoFetcherImpl fetcher;
    final MessageLink link;
    /**
     * Side length in pixels of the square preview bitmap.
     */
    final int size;
    final FetchURICallback callback;

    LinkInfoFetchTask(LinkInfoFetcherImpl fetcher, MessageLink link, int size, FetchURICallback callback) {
        this.fetcher = fetcher;
        this.link = link;
        this.size = size;
        this.callback = callback;
    }

    @Override
    public void run() {
        String description = null;
        String title = null;
        String imageUrl;
        Document document;
        Bitmap newImg = null;
        // Only links in NEED_TO_GET_INFO are fetched; any other status goes straight to the update
        // and callback with a null bitmap.
        switch (link.getURIStatus()) {
            case NEED_TO_GET_INFO: {
                // Without a presence connection nothing is fetched and the status stays
                // NEED_TO_GET_INFO, so the title and description are set to null below.
                if(ZangiEngine.getInstance().getPresenceService().isConnected()) {
                    try {
                        document = Jsoup.connect(link.getUri()).userAgent(fetcher.UserAgent).get();
                        title = document.title();
                        description = document.select("meta[name=description]").attr("content");

                        // An og:image property wins over a name=og:image meta tag, which wins over
                        // the page's first img.
                        Elements imageProp = document.select("meta[property=og:image]");
                        if (imageProp != null && imageProp.size() > 0) {
                            imageUrl = imageProp.first().attr("content");
                        } else {
                            Elements imageName = document.select("meta[name=og:image]");
                            if (imageName != null && imageName.size() > 0) {
                                imageUrl = imageName.first().attr("content");
                            } else {
                                // fall back to the page's first image, but only if it looks like a logo
                                imageUrl = Jsoup.connect(link.getUri()).get().select("img").attr("src");
                                if (TextUtils.isEmpty(imageUrl) || !imageUrl.contains("logo")) {
                                    imageUrl = null;
                                }
                            }
                        }

                        if (imageUrl == null) {
                            link.setURIStatus(MessageLinkStatus.WEB_INFO_IS_READY);
                        } else {
                            if (imageUrl.startsWith("/")) {
                                String uri = link.getUri().toLowerCase();
                                String baseUrl = document.baseUri();
                                String startTag = fetcher.getCorrectBaseUrl(uri, baseUrl);
                                imageUrl = startTag + imageUrl;
                            }

                            // Every occurrence of maxresdefault.jpg in the URL becomes default.jpg
                            // before download.
                            imageUrl = imageUrl.replace("maxresdefault.jpg", "default.jpg");
                            URL url = new URL(imageUrl);

                            Bitmap img = null;
                            String protocol = url.getProtocol();
                            // Only http and https images are downloaded; other schemes, or a
                            // download or decode that fails and is logged, leave img null, yet the
                            // status still becomes ready below.
                            if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
                                try {
                                    InputStream in = url.openConnection().getInputStream();
                                    img = BitmapFactory.decodeStream(in);
                                } catch (Exception es) {
                                    Logger.debug(ILinkInfoFetcher.TAG, "image IOException  = " + es.toString());
                                }
                            }

                            if (img != null) {
                                Boolean isSquareImg = img.getWidth() == img.getHeight();
                                // The longer side is fitted to size: a 400x300 image with size 200
                                // gives scale 0.5, a 200x150 bitmap, left 0 and top 25.
                                float scale = size / (float) Math.max(img.getWidth(), img.getHeight());
                                newImg = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

                                Canvas newimgCanvas = new Canvas(newImg);
                                newimgCanvas.drawColor(Color.WHITE);
                                // drawColor fills the whole canvas, so for non-square images the
                                // top-left pixel's colour replaces the white and shows in the bars
                                // around the centred image.
                                if (!isSquareImg) {
                                    newimgCanvas.drawColor(img.getPixel(0, 0));
                                }

                                img = Bitmap.createScaledBitmap(img, (int) (img.getWidth() * scale), (int) (img.getHeight() * scale), false);
                                float left = (newImg.getWidth() - img.getWidth()) / 2;
                                float top = (newImg.getHeight() - img.getHeight()) / 2;
                                newimgCanvas.drawBitmap(img, left, top, null);

                                //save image
                                File dir = new File(StoragePaths.INSTANCE.getLinkImageDir());
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                // An existing file with the same image name is overwritten; JPEG
                                // quality is 85.
                                File newImgFile = new File(dir, link.getImageName() + ".jpg");
                                FileOutputStream out = new FileOutputStream(newImgFile);
                                newImg.compress(Bitmap.CompressFormat.JPEG, 85, out);
                                out.flush();
                                out.close();
                            }
                            link.setURIStatus(MessageLinkStatus.WEB_INFO_IS_READY);
                        }

                    } catch (IOException e) {
                        Logger.debug(ILinkInfoFetcher.TAG, "IOException  = " + e.toString());
                    }
                } else {
                    link.setURIStatus(MessageLinkStatus.NEED_TO_GET_INFO);
                }
                link.setTitle(title);
                link.setDescription(description);
                break;
            }
            default:
                break;
        }
        // The link is persisted only when the transport service already has a record for its URI.
        if (ZangiEngine.getInstance().getTransportService().getMessageLink(link.getUri()) != null) {
            ZangiEngine.getInstance().getTransportService().updateMessageLink(link);
        }
        // Posting to the main looper lets callers touch UI; the bitmap is null whenever no preview
        // was built.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new MainThreadCallback(this, newImg));
    }
}
