/*
 * Carries one page of results to web clients: a content list plus a nested Page holding the page
 * index, size, page count and element total. Instances come from a Spring Data Page via fromPage,
 * or empty via emptyWithPage and emptyWithPageSize, and map converts the content element by
 * element while carrying the same page metadata into the new instance.
 */
package com.brisavio.itserr.marketplace.core.web.dto;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.springframework.lang.NonNull;

/**
 * Output page of data, including the number and size of the page.
 *
 * @param <T> paged datatype
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class OutputPageDto<T> {

    /**
     * Builder.Default makes a builder that never sets content produce an empty immutable list
     * instead of null, which the empty factories rely on.
     */
    @Builder.Default
    private List<T> content = List.of();
    private Page page;

    public <R> OutputPageDto<R> map(@NonNull @SuppressWarnings("NullableProblems") final Function<? super T, ? extends R> mapper) {
        // A null content list is mapped as empty, and the page metadata is copied through
        // toBuilder so the result gets its own Page instance rather than sharing this one.
        return OutputPageDto.<R>builder()
                .content(
                        Optional.ofNullable(getContent())
                                .orElse(Collections.emptyList())
                                .stream()
                                .map(mapper)
                                .collect(Collectors.toList())
                )
                .page(page.toBuilder().build())
                .build();
    }

    @NonNull
    public static <T> OutputPageDto<T> fromPage(@NonNull final org.springframework.data.domain.Page<T> page) {
        return OutputPageDto.<T>builder()
                .content(page.getContent())
                .page(Page.fromPage(page))
                .build();
    }

    @NonNull
    public static <T> OutputPageDto<T> emptyWithPage(Page page) {
        return OutputPageDto.<T>builder()
                .page(page)
                .build();
    }

    @NonNull
    public static <T> OutputPageDto<T> emptyWithPageSize(int pageSize) {
        // Only size is set, so number, totalPages and totalElements stay 0; for example, size 20
        // gives page 0 of 0 pages with 0 elements.
        return emptyWithPage(Page.builder().size(pageSize).build());
    }

    @Data
    @Builder(toBuilder = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Page {

        private int    number;
        private int    size;
        private int    totalPages;
        private long   totalElements;

        @NonNull
        public static OutputPageDto.Page fromPage(@NonNull final org.springframework.data.domain.Page<?> page) {
            return OutputPageDto.Page.builder()
                    .number(page.getNumber())
                    .size(page.getSize())
                    .totalPages(page.getTotalPages())
                    .totalElements(page.getTotalElements())
                    .build();
        }
    }

}
