/*
 * Holds two paging limits, read once from configuration when injected: the default page size (25
 * unless configured) and the most rows a single page may hold (10000 unless configured). The
 * @Named settings declare those defaults, and the constructor receives the resolved int values and
 * widens them to long for the getters.
 */
package oracle.dbtools.rest.resource.pagination;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings of paging: the page size of a table or view, and the most rows a page may hold.
 */
@Provides
@ApplicationScoped
public class PaginationSettings {
    public static final String PAGE_SIZE = "pagination.pageSize";
    public static final String MAX_ROWS = "pagination.maxRows";

    @Named(PAGE_SIZE)
    private static final ConfigurationSetting PAGE_SIZE_SETTING = ConfigurationSetting.setting(25);
    @Named(MAX_ROWS)
    private static final ConfigurationSetting MAX_ROWS_SETTING = ConfigurationSetting.setting(10000);

    private final long pageSize;
    private final long maxRows;

    @Inject
    PaginationSettings(@Named(PAGE_SIZE) int pageSize, @Named(MAX_ROWS) int maxRows) {
        this.pageSize = pageSize;
        this.maxRows = maxRows;
    }

    public long pageSize() {
        return pageSize;
    }

    public long maxRows() {
        return maxRows;
    }
}
