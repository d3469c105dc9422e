package com.altero.pugpig.net.documenttype;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The document types the app can read, by MIME type, in registration order (which is the order of
 * preference when an OPDS entry offers several).
 */
public class DocumentTypeManager {

    private static DocumentTypeManager sharedManager;

    private final LinkedHashMap<String, DocumentType> types = new LinkedHashMap<String, DocumentType>();

    public static synchronized DocumentTypeManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new DocumentTypeManager();
        }
        return sharedManager;
    }

    /** Registers the type for its MIME type; a type registered again for a MIME type replaces the old one in its place. */
    synchronized void registerType(DocumentType type) {
        // Re-registering a MIME type keeps its original position in the map, so the preference
        // order is unchanged.
        types.put(type.mimeType(), type);
    }

    /** The registered MIME types (Strings), in registration order. */
    public synchronized ArrayList registeredTypes() {
        // A copy; changing it does not affect the registry.
        return new ArrayList<String>(types.keySet());
    }

    /** The type registered for the MIME type, or null. */
    public synchronized DocumentType typeForMIMEType(String mimeType) {
        // Null is checked first because the map would otherwise look up a null key.
        return mimeType == null ? null : types.get(mimeType);
    }
}
