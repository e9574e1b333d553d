/*
 * Blocks and unblocks phone numbers on the server and mirrors the result in a local
 * BlockedNumberDao table. block and unblock each send the whole list through
 * HttpRequestService.blockContacts on the application executor. Back in onPostExecute, they save
 * or delete rows only when the response is non-null and isOk. Whatever the outcome, each then
 * calls the optional listener and posts a BLOCK_AND_UNBLOCK_CONTACT notification, so observers
 * must re-read the table rather than assume it changed. The other methods read or clear that table
 * directly and never touch the network.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zalrebex.zangi.MainApplication;

import com.zalrebex.zangi.core.dataaccess.dao.BlockedNumberDao;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.io.IOException;
import java.util.List;

public class BlockNumberService extends EngineServiceBase implements com.zalrebex.zangi.core.api2.BlockNumberService {
    BlockedNumberDao blockDao = null;
    Context context2 = MainApplication.Companion.getMainContext();

    /**
     * The holder class, and with it the shared instance, is initialized on the first getInstance
     * call; the JVM runs that initialization once, so concurrent first calls receive the same
     * object.
     */
    private static class InstanceHolder {
        private static final BlockNumberService instance = new BlockNumberService();
    }

    public BlockNumberService() {
        // Instance field initializers run before the constructor body, so context2 is already set
        // here and the DAO gets whatever getMainContext returned at that moment, null included.
        blockDao = new BlockedNumberDao(context2);
    }

    private void sendBlockBroadcast() {
        Intent blockeIntent = new Intent();
        // Block and unblock post this same intent with an empty string under the key, so receivers
        // cannot tell from the extras which action ran or which numbers changed.
        blockeIntent.putExtra("com.zalrebex.sociosnetwork.BLOCK_CONTACT_NUMBER", "");
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.BLOCK_AND_UNBLOCK_CONTACT, blockeIntent);
    }

    public static BlockNumberService getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void addBlockedNumber(ZangiBlockNumber number) {
        blockDao.saveBlockedNumber(number);
    }

    public void removeBlockedNumber(String countryCodeNumber) {
        blockDao.deleteBlockedNumber(countryCodeNumber);
    }

    @Override
    public void refresh() {
        // Empties the local table only; nothing is fetched from the server here, so the table
        // holds no rows until block adds them again.
        blockDao.deleteAllBlockedNumbers();
    }

    @Override
    public void block(final List<String> contactNumber, final String regionCode, final NetworkChangeListener listener) {
        // doInBackground runs on the executor passed at the end, and onPostExecute runs on the
        // main thread, so the DAO writes and the listener call happen there.
        AsyncTask<Void, Void, ServiceResult<Boolean>> task = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... param) {
                // Stays null when blockContacts throws IOException; onPostExecute then treats it
                // like a failed response and writes nothing.
                ServiceResult<Boolean> response = null;
                for (String c : contactNumber) {
                    Logger.info("blockContactNumber", "blockContactNumber -> " + c);
                }
                try {
                    response = HttpRequestService.getInstance().blockContacts(contactNumber, "add", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> response) {
                super.onPostExecute(response);

                if (response != null) {
                    if (response.isOk()) {
                        // add to database blocked number
                        for (int i = 0; i < contactNumber.size(); i++) {
                            ZangiBlockNumber blockNumber = new ZangiBlockNumber();
                            blockNumber.setBlockedNumber(contactNumber.get(i));
                            blockNumber.setBlockedExField("");
                            addBlockedNumber(blockNumber);
                        }
                    }
                }
                // Runs on success and on failure alike, including a null response.
                if (listener != null) {
                    listener.onNetworkChanged();
                }
                sendBlockBroadcast();
            }
        };
        task.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    @Override
    public void unblock(final List<String> contactNumber, final String regionCode, final NetworkChangeListener listener) {
        AsyncTask<Void, Void, ServiceResult<Boolean>> task = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... param) {
                ServiceResult<Boolean> response = null;
                try {
                    response = HttpRequestService.getInstance().blockContacts(contactNumber, "remove", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> response) {
                super.onPostExecute(response);

                if (response != null) {
                    if (response.isOk()) {
                        for (int i = 0; i < contactNumber.size(); i++) {
                            // remove blocked number from data base
                            ZangiBlockNumber blockNumber = new ZangiBlockNumber();
                            blockNumber.setBlockedNumber(contactNumber.get(i));
                            blockNumber.setBlockedExField("");
                            // Deletes the row under the number as given and again under its
                            // PhoneUtils.toLongNumber form for regionCode, so a row saved in
                            // either form is removed.
                            removeBlockedNumber(contactNumber.get(i));
                            removeBlockedNumber(String.valueOf(PhoneUtils.toLongNumber(contactNumber.get(i), regionCode)));
                            getBlockedNumbers();
                        }
                    }
                }
                if (listener != null) {
                    listener.onNetworkChanged();
                }
                sendBlockBroadcast();
            }
        };
        task.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    @Override
    public List<ZangiBlockNumber> getBlockedNumbers() {
        return blockDao.getAllBlockedNumbers();
    }

    @Override
    public ZangiBlockNumber getBlockedNumber(String number) {
        return blockDao.getByNumber(number);
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
