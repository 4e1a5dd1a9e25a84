/*
 * Tests the query-filter parser, the lookup of filter operators, the pager that filters a paged
 * source lazily, and the page DTO built from a Spring page. The parser cases show key renaming,
 * splitting values on a comma when no separator is given, and blank input giving no filters. The
 * pager cases trace which source pages get fetched for each requested output page. The DTO cases
 * check that mapping the content keeps the page numbers.
 */
package com.brisavio.itserr.marketplace.core.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.brisavio.itserr.marketplace.core.web.bean.QueryFilter;
import com.brisavio.itserr.marketplace.core.web.dto.OutputPageDto;
import com.brisavio.itserr.marketplace.core.web.enums.FilterOperator;
import com.brisavio.itserr.marketplace.core.web.utils.FilterPager;
import com.brisavio.itserr.marketplace.core.web.utils.FilterUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;

class FilterAndPagingTest {

    // Job 3
    @Test
    void buildsQueryFiltersWithOperatorsAndRenamedKeys() {
        // "name=a,b" gives one EQ filter with two values, split on commas because the separator is
        // null, and the key map renames name to title. The other two keys are not in the map and
        // stay as they are.
        assertThat(FilterUtils.buildQueryFilters("name=a,b&price>=3&date<2024", null, null, null, Map.of("name", "title")))
                .containsExactly(
                        new QueryFilter("title", FilterOperator.EQ, List.of("a", "b")),
                        new QueryFilter("price", FilterOperator.GTE, List.of("3")),
                        new QueryFilter("date", FilterOperator.LT, List.of("2024")));
        // A blank filter string yields an empty list rather than an error.
        assertThat(FilterUtils.buildQueryFilters(" ", null, null, null, null)).isEmpty();
        // A null separator joins with a comma, and null values give an empty string.
        assertThat(FilterUtils.combineValues(null, List.of("a", "b"))).isEqualTo("a,b");
        assertThat(FilterUtils.combineValues("|", null)).isEmpty();
    }

    @Test
    void operatorsAreFoundLongestFirstAndEscapedOnesIgnored() {
        // "<=" has to match before "<", or a<=b would read as LT with "=b" as its value.
        assertThat(FilterOperator.getFilterOperator("a<=b")).isEqualTo(FilterOperator.LTE);
        assertThat(FilterOperator.getFilterOperator("a>b")).isEqualTo(FilterOperator.GT);
        assertThat(FilterOperator.byOperator(">=")).isEqualTo(FilterOperator.GTE);
        // A backslash before "=" escapes it, so the string holds no operator and the lookup
        // throws.
        assertThatThrownBy(() -> FilterOperator.getFilterOperator("a\\=b")).isInstanceOf(IllegalArgumentException.class);
        // byOperator accepts only the symbols of the enum, and "!=" is not one of them.
        assertThatThrownBy(() -> FilterOperator.byOperator("!=")).isInstanceOf(IllegalArgumentException.class);
    }

    // Job 4
    @Test
    void filterPagerFetchesSourcePagesOnlyAsNeeded() {
        List<Integer> fetched = new ArrayList<>();
        // The source serves 0..24 in pages of the size it is asked for, the filter keeps even
        // numbers, and 10 is the source page size. Source page 0 gives the evens 0,2,4,6,8 and
        // page 1 gives 10..18.
        FilterPager<Integer> pager = new FilterPager<>((page, size) -> {
            fetched.add(page);
            return IntStream.range(page * size, Math.min(page * size + size, 25)).boxed().toList();
        }, n -> n % 2 == 0, 10);

        // Output page 1 of size 3 covers even indices 3..5, that is 6, 8 and 10. Index 5 lies in
        // source page 1, so exactly pages 0 and 1 are read.
        assertThat(pager.getPage(1, 3)).containsExactly(6, 8, 10);
        assertThat(fetched).containsExactly(0, 1);
        // Indices 9..11 are 18, 20 and 22, so source page 2 (20..24) is read as well. Index 12 is
        // 24, the last even number, so page 4 holds one item.
        assertThat(pager.getPage(3, 3)).containsExactly(18, 20, 22);
        assertThat(pager.getPage(4, 3)).containsExactly(24);
        assertThat(pager.getPage(5, 3)).isEmpty();
        // Pages 0 and 1 are not fetched again. Even the empty page 5 makes the pager read nothing
        // beyond the short page 2.
        assertThat(fetched).containsExactly(0, 1, 2);
        // A negative page number is rejected, and so is a source page size of 0 in the
        // constructor.
        assertThatThrownBy(() -> pager.getPage(-1, 3)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new FilterPager<>((page, size) -> List.of(), n -> true, 0))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void outputPagesCarryThePageOfTheirSource() {
        // A Spring page with number 1 and size 2 over 7 elements has ceil(7/2) = 4 pages, which is
        // why the page below reads 1, 2, 4, 7.
        OutputPageDto<Integer> page = OutputPageDto.fromPage(new PageImpl<>(List.of(3, 4), PageRequest.of(1, 2), 7));
        // map converts only the content and carries the page numbers over unchanged.
        OutputPageDto<String> mapped = page.map(String::valueOf);
        assertThat(mapped.getContent()).containsExactly("3", "4");
        assertThat(mapped.getPage()).isEqualTo(new OutputPageDto.Page(1, 2, 4, 7));
        assertThat(OutputPageDto.emptyWithPageSize(5).getContent()).isEmpty();
        // An empty page keeps the requested size but reports page 0, no pages and no elements.
        assertThat(OutputPageDto.emptyWithPageSize(5).getPage()).isEqualTo(new OutputPageDto.Page(0, 5, 0, 0));
    }
}
