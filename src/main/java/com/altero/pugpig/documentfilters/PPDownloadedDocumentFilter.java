package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.PPStringUtils;

/** Documents whose content is on the device: state 5 (readable) or 1 (readable, update available). */
public class PPDownloadedDocumentFilter implements PPDocumentFilter {

    @Override
    public String displayName() {
        return PPStringUtils.getLocalizedString("pugpig_label_filter_downloaded", "Downloaded");
    }

    @Override
    public boolean includesDocument(Document document) {
        // Only states 5 and 1 count; every other state is left out.
        return document.state() == 5 || document.state() == 1;
    }
}
