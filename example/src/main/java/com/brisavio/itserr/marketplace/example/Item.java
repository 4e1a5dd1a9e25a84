package com.brisavio.itserr.marketplace.example;

import com.brisavio.itserr.marketplace.core.web.dto.PutIdParameterBody;
import com.brisavio.itserr.marketplace.core.web.utils.TimestampToDateSerializer;
import com.brisavio.itserr.marketplace.core.web.validation.annotation.ExclusiveMembers;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import jakarta.validation.constraints.NotBlank;

/**
 * An item as the server holds it: a price or a discount, never both; createdAt in epoch milliseconds,
 * written as a date.
 */
@ExclusiveMembers(fields = {"price", "discount"})
public record Item(String id, @NotBlank String name, Integer price, Integer discount,
                   @JsonSerialize(using = TimestampToDateSerializer.class) Long createdAt) implements PutIdParameterBody {

    @JsonIgnore
    @Override
    public String getPutId() {
        return id;
    }

    /**
     * An item as its clients read it back, createdAt being the written date.
     */
    public record View(String id, String name, Integer price, Integer discount, String createdAt) {
    }
}
