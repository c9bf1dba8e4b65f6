package com.veldevel.ocp.alarm.utils.factory;

/**
 * Builds a product from its configuration.
 *
 * @param <C> the configuration type
 * @param <P> the product type
 */
@FunctionalInterface
public interface IVersionalProductCreator<C, P> {

    P create(C config);
}
