package com.brisavio.itserr.marketplace.core.web.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.lang.NonNull;

/**
 * Implements user filter capabilities to a source of paged data that
 * does not support it <br>
 * Pages from another source are fetched only if necessary to respond
 * to fetch operations meets the requested page size
 * <p>
 *
 * @param <T> The type of element paged
 */
public class FilterPager<T> {

    private final PageFetcher<T> pageFetcher;
    private final Predicate<T> predicate;
    private final int fetchPageSize;
    /**
     * Holds only elements that passed the predicate, in source order. It also serves as the lock
     * for every read and fetch.
     */
    private final List<T> buffer;
    /**
     * Number of the next source page to request. It only increases and is never reset, so the
     * source sees pages 0, 1, 2 and so on, each exactly once per instance.
     */
    private int nextPageNumber = 0;
    /**
     * Set once a source page comes back shorter than fetchPageSize. After that no further fetch is
     * made.
     */
    private boolean lastPageReached = false;

    /**
     * Builds a new instance
     *
     * @param pageFetcher   The function that obtains a page of elements from the original source.
     *                      The following invocation is guaranteed:
     *                      pageFetcher.fetchPage(i, <fetchPageSize>) where i is an incrementing value starting from 0 for each instance lifecycle
     * @param predicate     A predicate to establish which element meets the requirements (same semantics as {@link java.util.stream.Stream#filter(Predicate)})
     * @param fetchPageSize The size of the pages fetched from the original source
     */
    public FilterPager(@NonNull final PageFetcher<T> pageFetcher, @NonNull final Predicate<T> predicate, final int fetchPageSize) {
        if (fetchPageSize <= 0) {
            throw new IllegalArgumentException("pageSize must be greater than zero");
        }
        this.pageFetcher = pageFetcher;
        this.predicate = predicate;
        this.fetchPageSize = fetchPageSize;
        buffer = new ArrayList<>();
    }

    /**
     * Returns the requested page filtered from elements that do not meets the requirement
     *
     * @param pageNumber The page number starting from 0
     * @param pageSize   The page size
     * @return A list of elements representing the page
     */
    public List<T> getPage(int pageNumber, int pageSize) {
        if (pageNumber < 0) {
            throw new IllegalArgumentException("pageNumber must be greater or equal to zero");
        }
        if (pageSize <= 0) {
            throw new IllegalArgumentException("pageSize must be greater than zero");
        }

        // Long arithmetic keeps pageNumber * pageSize from overflowing int. For example, page 3
        // with size 10 needs indices 30..39, so the buffer must reach size 40.
        long bufferFirstIndex = (long) pageNumber * pageSize;
        long bufferRequiredSize = bufferFirstIndex + pageSize;

        synchronized (buffer) {
            // A source page whose elements all fail the predicate adds nothing, and the loop keeps
            // fetching until the buffer is large enough or the source runs out.
            while (!lastPageReached && buffer.size() < bufferRequiredSize) {
                fetchNextPage();
            }

            // A page that starts past the last buffered element is empty.
            if (buffer.size() < bufferFirstIndex + 1) {
                return List.of();
            }

            // Clamping to the buffer end lets the last page be shorter than pageSize.
            int bufferLastIndex = (int) Math.min(buffer.size() - 1, bufferRequiredSize - 1);

            List<T> page = Collections.unmodifiableList(buffer.subList((int) bufferFirstIndex, bufferLastIndex + 1));

            // toList() copies the elements, so the returned page does not change when the buffer
            // grows later.
            return page.stream().filter(predicate).toList();
        }
    }

    private void fetchNextPage() {
        // The lock is reentrant, so calling this from getPage while already holding the buffer
        // lock does not block.
        synchronized (buffer) {
            List<T> items = pageFetcher.fetchPage(nextPageNumber++, fetchPageSize);
            buffer.addAll(items.stream().filter(predicate).toList());
            // A full page counts as "maybe more". If the source size is an exact multiple of
            // fetchPageSize, one extra fetch returns an empty list.
            lastPageReached = items.size() < fetchPageSize;
        }
    }

    @FunctionalInterface
    public interface PageFetcher<T> {
        @NonNull
        List<T> fetchPage(int pageNumber, int pageSize);
    }
}
