package com.brisavio.itserr.marketplace.example;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The items API as its Feign clients see it; core-web builds one bean of it per instance under
 * api.client.instances.
 */
public interface ItemsClient {

    @GetMapping("/items/{id}")
    Item.View get(@PathVariable("id") String id);

    @GetMapping("/items/created-on")
    List<Item.View> createdOn(@RequestParam("date") LocalDate date);

    @GetMapping("/me")
    Map<String, Object> me();

    /**
     * Answers for the itemsClientWithFallback instance when its call fails.
     */
    record Fallback(Exception cause) implements ItemsClient {

        @Override
        public Item.View get(String id) {
            return new Item.View(id, "unavailable: " + cause.getClass().getSimpleName(), null, null, null);
        }

        @Override
        public List<Item.View> createdOn(LocalDate date) {
            return List.of();
        }

        @Override
        public Map<String, Object> me() {
            return Map.of();
        }
    }
}
