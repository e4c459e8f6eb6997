/*
 * Static factories that let the compiler infer type arguments for new empty ArrayList and HashMap
 * instances. Every call returns a fresh collection.
 */
package com.sonyericsson.android.socialphonebook.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Factories for collections, so callers need not repeat the type arguments.
 */
public final class CollectionsWrapper {

    private CollectionsWrapper() {
    }

    /**
     * List factories.
     */
    public static final class Lists {

        private Lists() {
        }

        /**
         * @return a new empty ArrayList
         */
        public static <E> ArrayList<E> newArrayList() {
            // Default capacity; nothing is shared between calls.
            return new ArrayList<E>();
        }
    }

    /**
     * Map factories.
     */
    public static final class Maps {

        private Maps() {
        }

        /**
         * @return a new empty HashMap
         */
        public static <K, V> HashMap<K, V> newHashMap() {
            return new HashMap<K, V>();
        }
    }
}
