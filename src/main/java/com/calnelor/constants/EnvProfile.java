/*
 * Copies whether the crc profile is active into a static flag when the bean is constructed, so
 * code without Spring access can read it.
 */
package com.calnelor.constants;

import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.stereotype.Component;

/**
 * Flags taken from the active Spring profiles, readable from static code. They are set once the
 * application context creates this bean.
 */
@Component
public class EnvProfile {

    /**
     * Whether the "crc" profile is active.
     */
    public static volatile boolean isCrcProfile;

    /**
     * Until this constructor runs the flag holds its default false, so static code that runs
     * earlier sees the profile as off; volatile makes the write visible to other threads.
     */
    public EnvProfile(Environment environment) {
        isCrcProfile = environment.acceptsProfiles(Profiles.of("crc"));
    }
}
