/*
 * Declares the configurable settings for pulled change notifications, with defaults of 10 pull
 * worker threads, a 2-second pull rate and 512 messages per pull. Each setting is published under
 * the public key name that injection points pass to @Named.
 */
package oracle.dbtools.websocket.cqn;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class CQNSettings {

    public static final String CQN_PULL_SCHEDULER_THREADS = "cqn.pull.scheduler.threads";
    @Named(CQN_PULL_SCHEDULER_THREADS)
    private static final ConfigurationSetting _CQN_PULL_SCHEDULER_THREADS
            = ConfigurationSetting.setting(10)
            .modify().global(true).build();

    public static final String CQN_PULL_SCHEDULER_RATE = "cqn.pull.scheduler.rate";
    @Named(CQN_PULL_SCHEDULER_RATE)
    private static final ConfigurationSetting _CQN_PULL_SCHEDULER_RATE
            = ConfigurationSetting.setting(TimeDuration.parse("2s"))
            .modify().global(true).build();

    public static final String CQN_PULL_MAX_MESSAGES = "cqn.pull.maxMessages";
    @Named(CQN_PULL_MAX_MESSAGES)
    private static final ConfigurationSetting _CQN_PULL_MAX_MESSAGES
            = ConfigurationSetting.setting(512)
            .modify().global(true).build();

    /**
     * Not configurable: caps the scheduled-task cache in CQNPullRegistration at 100 registrations.
     */
    public static final int CQN_MAX_REGISTRATIONS = 100;

}
