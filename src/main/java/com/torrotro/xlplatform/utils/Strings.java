package com.torrotro.xlplatform.utils;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class Strings {

    /**
     * The items' strings joined with the separator, for example "a,b".
     */
    public static String mkString(Iterable<?> items, String separator) {
        return StreamSupport.stream(items.spliterator(), false).map(String::valueOf).collect(Collectors.joining(separator));
    }
}
