/*
 * Runs message searches for one conversation on the app's background executor and lets the user
 * step through the matches. setSearchState records the mode and key, resets state when the key
 * changes and can start a search. searchNext and searchPrevious either move through the stored
 * results or, while state is READY_TO_SEARCH, start a search. Each search task queries storage,
 * fetches messages through the transport service and then posts to the main looper to store
 * results, notify the SearchResultListener and jump to the first or last match. Starting a new
 * search flags the previous task as cancelled.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.SearchBy;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.utils.MediaSender;

import java.util.Date;
import java.util.List;

class ChatSearchHolder implements ChatSearchController {
    /**
     * Null until a search posts its results, and set back to null when storage returns null;
     * currentIndex points into this list.
     */
    private List<ZangiMessage> results;

    private String searchKey;
    private SearchState searchState = SearchState.READY_TO_SEARCH;
    /**
     * Position in results of the match last navigated to, kept within 0..size-1 by moveToNext and
     * moveToPrev.
     */
    private int currentIndex;

    /**
     * The task submitted most recently; cancelSearch flags it but leaves the reference in place.
     */
    private CancelableSearchTask runningTask;

    private SearchResultListener listener;
    private boolean dateBeforeQuery;
    private String conversationId;

    private final String TAG = ChatSearchHolder.class.getCanonicalName();
    private SearchBy searchBy;

    ChatSearchHolder(Context context, String conversationId, SearchResultListener listener) {
        this.listener = listener;
        this.conversationId = conversationId;
        Logger.log("CHAT_SEARCH ", "ChatSearchHolder constructor ");
    }

    private void cancelSearch() {
        Logger.log("CHAT_SEARCH ", "cancelSearch");
        if (runningTask != null) {
            runningTask.setCancelled(true);

            Logger.debug(TAG, "cancelresult");
        }
    }

    private String getSearchKey() {
        return searchKey;
    }

    /**
     * IN_PROGRESS counts as done, so next or previous during a running search steps through the
     * previous results (or does nothing if there are none) rather than starting another search.
     */
    private boolean isSearchDone() {
        return searchState == SearchState.COMPLETED || searchState == SearchState.IN_PROGRESS;
    }

    /**
     * The old task is cancelled and the index is reset so that results from the previous key are
     * not applied or navigated under the new one.
     */
    private void onSearchKeyChange() {
        Logger.log("CHAT_SEARCH ", "onSearchKeyChange");
        cancelSearch();

        updateSearchState(SearchState.READY_TO_SEARCH);

        currentIndex = 0;

        if (listener != null) {
            listener.onSearchKeyChanged(getSearchKey());
        }
    }

    /**
     * Advances one step and clamps at the end. With 3 results and index 2, the index becomes 3, is
     * clamped back to 2 and the method returns false. From -1, as runSearch sets it, the index
     * becomes 0 and the method returns true.
     */
    private boolean moveToNext() {
        boolean res = false;

        if (results != null && !results.isEmpty()) {
            currentIndex++;

            if (currentIndex < 0 || currentIndex > results.size() - 1) {
                currentIndex = results.size() - 1;
            } else {
                res = true;
            }
        }

        Logger.log("CHAT_SEARCH ", "canMoveToPrev", String.valueOf(res));

        return res;
    }

    /**
     * Mirror of moveToNext that clamps at 0. From results.size(), as runSearch sets it, the first
     * step lands on the last match.
     */
    private boolean moveToPrev() {
        boolean res = false;

        if (results != null && !results.isEmpty()) {
            currentIndex--;

            if (currentIndex < 0 || currentIndex > results.size() - 1) {
                currentIndex = 0;
            } else {
                res = true;
            }
        }

        Logger.log("CHAT_SEARCH ", "canMoveToPrev", String.valueOf(res));

        return res;
    }

    @Override
    public void searchNext() {
        if (isSearchDone()) {
            if (moveToNext()) {
                final long messageId = results.get(currentIndex).getId();

                if (listener != null) {
                    listener.onNavigate(messageId, currentIndex, results.size());
                }
            }
        } else {
            // No search has run for this key yet, so one is started forward, and its completion
            // lands on the first match.
            runSearch(getSearchKey(), true);
        }
    }

    @Override
    public void setSearchState(String _currentSearchKey, boolean _withQuery, SearchBy searchBy) {
        Logger.log("CHAT_SEARCH ", "setSearchState  _currentSearchKey: ", _currentSearchKey, ", _withQuery: ", String.valueOf(_withQuery), ", searchBy: ", searchBy.name());

        this.searchBy = searchBy;

        // searchBy is stored before this check, so a null key still changes the mode used by the
        // next search.
        if (_currentSearchKey == null) {
            return;
        }

        // TextUtils.equals treats two nulls as equal, so the first non-null key always counts as a
        // change.
        if (!TextUtils.equals(this.searchKey, _currentSearchKey)) {
            this.searchKey = _currentSearchKey;
            onSearchKeyChange();
        }

        if (_withQuery) {
            // A query started here runs backward, so when it completes it navigates to the last
            // match.
            runSearch(getSearchKey(), false);
        }
    }

    private void updateSearchState(SearchState state) {
        searchState = state;
        Logger.log("CHAT_SEARCH ", "setSearchState  searchStateEnum: " + searchState.name());
    }

    @Override
    public void searchPrevious() {
        if (isSearchDone()) {
            if (moveToPrev()) {
                final long messageId = results.get(currentIndex).getId();
                // Matches of type join move the index but are not reported to the listener.
                if (listener != null && results.get(currentIndex).getMessageType() != MessageType.join) {
                    listener.onNavigate(messageId, currentIndex, results.size());
                }
            }
        } else {
            runSearch(getSearchKey(), false);
        }
    }

    private void runSearch(String searchKey, boolean isSearchForward) {
        // The key sits in a one-element array so the task can replace it with the normalized day
        // start and the posted callback can read the new value.
        final String[] keyHolder = {searchKey};

        if (keyHolder[0] == null || keyHolder[0].isEmpty()) {
            // A null or empty key returns before the state changes, so the holder stays
            // READY_TO_SEARCH.
            return;
        }

        // This is set on the calling thread before the task runs, so next or previous calls made
        // meanwhile do not start a second search.
        updateSearchState(SearchState.IN_PROGRESS);

        CancelableSearchTask cancelableRunnable = new CancelableSearchTask() {
            @Override
            public void run() {
                Logger.log("CHAT_SEARCH ", "CancelableRunnable  start");
                if (isCancelled()) return;

                // In DATE mode both the key and the conversation id must parse as longs holding
                // milliseconds, or parseLong throws out of run() and no listener callback follows.
                // The key is replaced by its day start unless that comes out as "0".
                if (searchBy.ordinal() == SearchBy.DATE.ordinal()) {
                    String item = String.valueOf(MediaSender.getDayStartMillis(Long.parseLong(keyHolder[0])));
                    if (!item.isEmpty() && !item.equals("0")) {
                        keyHolder[0] = item;
                    }

                    String conversationTime = conversationId;
                    // For an id such as "gid1700000000000-x", the part before the first '-' with
                    // "gid" removed, here "1700000000000", is parsed as the time.
                    if (conversationTime.startsWith("gid")) {
                        conversationTime = conversationTime.split("-")[0].replace("gid", "");
                    }
                    String str = String.valueOf(MediaSender.getDayStartMillis(Long.parseLong(conversationTime)));

                    Date dateStart = new Date(Long.parseLong(str));
                    Date removedDate = new Date(Long.parseLong(keyHolder[0]));
                    dateBeforeQuery = removedDate.before(dateStart);
                } else {
                    dateBeforeQuery = false;
                }

                final List<ZangiMessage> found = NotificationHelper.getInstance().getStorage().getSearchMessages(keyHolder[0], conversationId, searchBy);

                Handler handler = new Handler(Looper.getMainLooper());

                // With no list from storage, results are cleared. State and mode are reset to
                // COMPLETED and MESSAGE only when a listener exists, otherwise the state stays
                // IN_PROGRESS.
                if (found == null) {
                    handler.post(() -> {
                        if (isCancelled()) return;
                        results = null;
                        if (listener != null) {
                            searchState = SearchState.COMPLETED;
                            searchBy = SearchBy.MESSAGE;
                            listener.onNoResults();
                        }
                    });
                    return;
                }

                long messageId = 0;
                // DATE searches anchor on the last match and other modes on the first. An empty
                // non-DATE result keeps 0 as the anchor id.
                if (searchBy.ordinal() == SearchBy.DATE.ordinal()) {
                    // An empty DATE result is stored without any listener call, and the state
                    // stays IN_PROGRESS.
                    if (found.size() <= 0) {
                        handler.post(() -> {
                            if (!isCancelled()) results = found;
                        });
                        return;
                    }
                    messageId = found.get(found.size() - 1).getId();
                } else {
                    if (found.size() > 0) {
                        messageId = found.get(0).getId();
                    }
                }

                // Cancellation is checked on both sides of the transport fetch, so a task
                // cancelled during the blocking call posts nothing.
                if (isCancelled()) return;
                List<ZangiMessage> messages = ZangiEngine.getInstance().getTransportService().getMessages(conversationId, 50, 0, messageId);
                if (isCancelled()) return;

                Runnable onDone = () -> {
                    if (isCancelled()) return;
                    results = found;
                    if (listener != null) {
                        listener.onSearchKeyChanged(keyHolder[0]);
                    }

                    if (listener != null) {
                        listener.onMessagesLoaded(messages);
                    }

                    // The match count leaves out join messages. Two results where one is a join
                    // report onMatchCount(1), and results that are all joins report onNoResults.
                    if (results.size() == 0) {
                        if (listener != null) {
                            listener.onNoResults();
                        }
                    } else {
                        int count = results.size();

                        for (int i = 0; i < results.size(); i++) {
                            if (results.get(i).getMessageType() == MessageType.join) {
                                count--;
                            }
                        }

                        if (listener != null && count > 0) {
                            listener.onMatchCount(count);
                        } else {
                            if (listener != null && count < 1) {
                                listener.onNoResults();
                            }
                        }
                    }

                    // The index is placed one step outside the list so that the following next or
                    // previous call lands on index 0 or on the last index.
                    if (isSearchForward) {
                        currentIndex = -1;
                        searchNext();
                    } else {
                        currentIndex = results.size();
                        searchPrevious();
                    }
                };

                // COMPLETED is set before posting, so the searchNext or searchPrevious inside
                // onDone navigates rather than starting another search.
                updateSearchState(SearchState.COMPLETED);
                handler.post(onDone);
            }
        };
        // The previous task is flagged before the new one replaces it, so its pending main-thread
        // callbacks return early.
        cancelSearch();
        runningTask = cancelableRunnable;

        MainApplication.Companion.getBackgroundExecutor().execute(cancelableRunnable);

        Logger.debug(TAG, "submit");
    }

    /**
     * Cancellation is cooperative: setting the flag does not interrupt the task, which checks it
     * before storage work, around the transport fetch and inside each posted callback.
     */
    abstract class CancelableSearchTask implements Runnable {
        boolean isCancelled;

        void setCancelled(boolean cancelled) {
            isCancelled = cancelled;
        }

        boolean isCancelled() {
            return isCancelled;
        }
    }

    private enum SearchState {
        READY_TO_SEARCH,
        IN_PROGRESS,
        COMPLETED
    }
}
