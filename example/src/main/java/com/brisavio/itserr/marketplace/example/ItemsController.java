/*
 * Serves an in-memory item store over HTTP. It offers a filtered and paged list, lookup by UTC
 * creation date, lookup and replacement by id, and a /me endpoint built from the caller's token
 * claims. All handlers share one ConcurrentHashMap, so an item written by a PUT is seen by later
 * requests. @Validated on the class enables the method-level and parameter constraints, so they
 * are checked before a handler body runs.
 */
package com.brisavio.itserr.marketplace.example;

import com.brisavio.itserr.marketplace.core.web.bean.QueryFilter;
import com.brisavio.itserr.marketplace.core.web.dto.OutputPageDto;
import com.brisavio.itserr.marketplace.core.web.exception.WP2ResourceNotFoundException;
import com.brisavio.itserr.marketplace.core.web.exception.WP2ValidationException;
import com.brisavio.itserr.marketplace.core.web.security.jwt.JwtTokenHolder;
import com.brisavio.itserr.marketplace.core.web.utils.FilterPager;
import com.brisavio.itserr.marketplace.core.web.utils.FilterUtils;
import com.brisavio.itserr.marketplace.core.web.validation.annotation.ValidPutIdParameters;
import com.brisavio.itserr.marketplace.core.web.validation.annotation.ValidQueryFilter;

import jakarta.validation.Valid;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Items held in memory. The in-memory source pages but cannot filter: FilterPager does.
 */
@RestController
@Validated
public class ItemsController {

    /**
     * Map.of alone is immutable and would make put throw, so it only seeds the concurrent map.
     * createdAt is in epoch milliseconds, and items 1 and 2 share one timestamp while 3 and 4
     * share another. For example, createdOn for 2024-01-31 returns items 1 and 2, and 2024-03-01
     * returns items 3 and 4.
     */
    private final Map<String, Item> items = new ConcurrentHashMap<>(Map.of(
            "1", new Item("1", "pen", 3, null, 1706695200000L),
            "2", new Item("2", "ink", 7, null, 1706695200000L),
            "3", new Item("3", "pad", null, 1, 1709287200000L),
            "4", new Item("4", "pen", 5, null, 1709287200000L)));

    @GetMapping("/items")
    public OutputPageDto<Item> list(@RequestParam(required = false) @ValidQueryFilter String filter,
                                    @RequestParam(defaultValue = "0") int page,
                                    @RequestParam(defaultValue = "10") int size) {
        // The map renames the filter key title to name, which is one of the only two field names
        // that matches accepts. For example, title=pen becomes a name filter that keeps items 1
        // and 4.
        List<QueryFilter> filters = FilterUtils.buildQueryFilters(filter, null, null, null, Map.of("title", "name"));
        // The page source knows nothing of filters. It sorts by id so pages are stable, then skips
        // number*pageSize entries, computed as a long so a large page number cannot overflow int.
        // An item is kept only when every QueryFilter matches it, so an empty filter list keeps
        // every item.
        FilterPager<Item> pager = new FilterPager<>((number, pageSize) -> items.values().stream()
                .sorted(Comparator.comparing(Item::id)).skip((long) number * pageSize).limit(pageSize).toList(),
                item -> filters.stream().allMatch(queryFilter -> matches(item, queryFilter)), 2);
        // The page metadata repeats the requested number and size; it does not report how many
        // items the page actually holds.
        return OutputPageDto.<Item>builder()
                .content(pager.getPage(page, size))
                .page(OutputPageDto.Page.builder().number(page).size(size).build())
                .build();
    }

    /**
     * Within one filter the values are ORed through anyMatch, and the caller ANDs the filters
     * together. Example: price>=3 checked against item 3 is false, because its null price stops
     * evaluation before any unboxing. Checked against item 4, whose price is 5, it is true because
     * 5 >= 3. Name values must match exactly, including case.
     */
    private static boolean matches(Item item, QueryFilter filter) {
        Stream<String> values = filter.filterValues().stream();
        return switch (filter.fieldName()) {
            case "name" -> values.anyMatch(item.name()::equals);
            case "price" -> item.price() != null && values.map(Integer::valueOf).anyMatch(value -> switch (filter.operator()) {
                case EQ -> item.price().equals(value);
                case LT -> item.price() < value;
                case GT -> item.price() > value;
                case LTE -> item.price() <= value;
                case GTE -> item.price() >= value;
            });
            // Any field other than name or price, checked after the title mapping, raises a
            // validation error instead of quietly matching nothing.
            default -> throw new WP2ValidationException("unknown filter field: " + filter.fieldName());
        };
    }

    @GetMapping("/items/created-on")
    public List<Item> createdOn(@RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date) {
        // Each createdAt is turned into its calendar date in UTC before comparing, and items with
        // a null createdAt are skipped. The result is sorted by id so the order is stable.
        return items.values().stream()
                .filter(item -> item.createdAt() != null && LocalDate.ofInstant(Instant.ofEpochMilli(item.createdAt()), ZoneOffset.UTC).equals(date))
                .sorted(Comparator.comparing(Item::id)).toList();
    }

    @GetMapping("/items/{id}")
    public Item get(@PathVariable String id) {
        Item item = items.get(id);
        if (item == null) {
            // The method throws instead of returning null, so a missing id is never answered as an
            // empty successful body.
            throw new WP2ResourceNotFoundException("item " + id + " not found");
        }
        return item;
    }

    @PutMapping("/items/{id}")
    @ValidPutIdParameters(pathIdParam = "id")
    public Item put(@PathVariable String id, @RequestBody @Valid Item item) {
        items.put(id, item);
        return item;
    }

    @GetMapping("/me")
    public Map<String, Object> me() {
        // Map.of throws on null values, and every getter used is an OrThrow variant. The map is
        // therefore built only when all seven claims are available, and the endpoint never returns
        // a partial result.
        return Map.of("id", JwtTokenHolder.getUserIdOrThrow(),
                "name", JwtTokenHolder.getNameOrThrow(),
                "preferredUsername", JwtTokenHolder.getPreferredUsernameOrThrow(),
                "givenName", JwtTokenHolder.getGivenNameOrThrow(),
                "familyName", JwtTokenHolder.getFamilyNameOrThrow(),
                "locale", JwtTokenHolder.getLocaleOrThrow(),
                "email", JwtTokenHolder.getEmailOrThrow());
    }
}
