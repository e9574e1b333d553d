/*
 * Lets a chat screen step through search matches and set the query and search mode.
 */
package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.enums.SearchBy;

interface ChatSearchController {
    void searchNext();

    void searchPrevious();

    void setSearchState(String _currentSearchKey, boolean _withQuery, SearchBy searchBy);
}
