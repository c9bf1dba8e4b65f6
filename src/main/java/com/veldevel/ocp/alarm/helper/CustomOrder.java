/*
 * Rebuilds a Spring Data Sort or Pageable so that any order on the property "level" runs in the
 * opposite direction to the one requested. For example, level ASC becomes level DESC, while other
 * orders and their sequence stay unchanged. setCustomPageable keeps the page number and size.
 */
package com.veldevel.ocp.alarm.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public class CustomOrder {

    public static Sort setCustomSort(Sort sort) {
        Iterator<Sort.Order> order = sort.stream().iterator();
        List<Sort.Order> newOrders = new ArrayList<>();
        while (order.hasNext()) {
            Sort.Order currentOrder = order.next();
            // The match is exact and case-sensitive, so "Level" is passed through unflipped.
            if (currentOrder.getProperty().equals("level")) {
                newOrders.add(currentOrder
                        .with(currentOrder.getDirection().equals(Sort.Direction.ASC) ? Sort.Direction.DESC
                                : Sort.Direction.ASC));
            } else {
                newOrders.add(currentOrder);
            }
        }
        return Sort.by(newOrders);
    }

    public static Pageable setCustomPageable(Pageable pageable) {
        return PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), setCustomSort(pageable.getSort()));
    }
}
