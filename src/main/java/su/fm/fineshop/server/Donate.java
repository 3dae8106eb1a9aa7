package su.fm.fineshop.server;

import su.fm.finelib.server.SiteDonate;
import su.fm.fineshop.FineShop;

/**
 * Обёртка общей логики донейта (su.fm.finelib.server.SiteDonate) для FineShop:
 * свой логгер, лог и отложенный запуск
 */
final class Donate extends SiteDonate {

    Donate(ShopConfig cfg) {
        // The last argument names the donate log path and the pending-donate command.
        super(cfg.site, "FineShop", FineShop.LOG, Logs::donate, ShopServer::later,
                "config/finehub/fineshop/donate.log, /fineshop donate pending");
    }
}
