/*
 * Exposes GET endpoints under /calls, each forwarding one request to one of four injected clients
 * and returning the client's result unchanged. Three of the clients are ItemsClient beans told
 * apart only by their @Qualifier bean names. The fourth is an ApiRestClient driven by a lambda
 * over its underlying client. The controller keeps no state besides these final references, so the
 * endpoints differ only in which client they call and how they call it.
 */
package com.brisavio.itserr.marketplace.example;

import com.brisavio.itserr.marketplace.core.web.client.ApiRestClient;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Calls the items API through the API clients that core-web builds from application.yaml.
 */
@RestController
@RequestMapping("/calls")
public class CallsController {

    private final ItemsClient itemsClient;
    private final ItemsClient itemsClientWithFallback;
    private final ItemsClient offlineItemsClient;
    private final ApiRestClient itemsRestClient;

    /**
     * The four beans share types, so each parameter is bound by its qualifier name; if a name has
     * no matching bean, Spring fails at context start-up instead of injecting a different
     * ItemsClient.
     */
    public CallsController(@Qualifier("itemsClient") ItemsClient itemsClient,
                           @Qualifier("itemsClientWithFallback") ItemsClient itemsClientWithFallback,
                           @Qualifier("offlineItemsClient") ItemsClient offlineItemsClient,
                           @Qualifier("itemsRestApiRestClient") ApiRestClient itemsRestClient) {
        this.itemsClient = itemsClient;
        this.itemsClientWithFallback = itemsClientWithFallback;
        this.offlineItemsClient = offlineItemsClient;
        this.itemsRestClient = itemsRestClient;
    }

    @GetMapping("/items/{id}")
    public Item.View item(@PathVariable String id) {
        return itemsClient.get(id);
    }

    @GetMapping("/created-on")
    public List<Item.View> createdOn(@RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date) {
        return itemsClient.createdOn(date);
    }

    @GetMapping("/me")
    public Map<String, Object> me() {
        return itemsClient.me();
    }

    /**
     * This is the same call as item, but made through the instance that ItemsClient.Fallback
     * answers for. A failed call therefore returns a view whose name starts with unavailable:
     * followed by the exception's simple class name, and no error reaches this controller.
     */
    @GetMapping("/fallback/items/{id}")
    public Item.View itemWithFallback(@PathVariable String id) {
        return itemsClientWithFallback.get(id);
    }

    @GetMapping("/offline/items/{id}")
    public Item.View offlineItem(@PathVariable String id) {
        return offlineItemsClient.get(id);
    }

    @GetMapping("/rest/items/{id}")
    public Item.View restItem(@PathVariable String id) {
        // The lambda gets the underlying client and the URI template expands id as a path
        // variable. body maps the response to Item.View. Failures come back as
        // WP2ExecutionException from executeAndReturn, as the application test shows for a 404.
        return itemsRestClient.executeAndReturn(client -> client.get().uri("/items/{id}", id).retrieve().body(Item.View.class));
    }
}
