-- The basket of the site (ShoppingCartReloaded's table), as FineCart reads and writes it.
-- Its name and columns are set in config/finehub/finecart/finecart.cfg (database.table, columns.*).
CREATE TABLE IF NOT EXISTS `shopcart` (
  `id` INT UNSIGNED NOT NULL AUTO_INCREMENT,
  `type` VARCHAR(32) NOT NULL,
  `item` VARCHAR(255) NOT NULL DEFAULT '',
  `player` VARCHAR(32) NOT NULL,
  `amount` INT NOT NULL DEFAULT 1,
  `extra` TEXT NULL,
  `server` VARCHAR(64) NULL,
  `date` DATETIME NULL,
  PRIMARY KEY (`id`),
  KEY `player` (`player`)
) DEFAULT CHARSET=utf8mb4;
