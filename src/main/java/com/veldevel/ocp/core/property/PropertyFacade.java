package com.veldevel.ocp.core.property;

import org.springframework.stereotype.Component;

/**
 * Access point to the platform's system parameters. The alarm module only holds a reference to it
 * and reads its settings through {@link PropertyManager} and its own property manager.
 */
@Component
public class PropertyFacade {
}
