-- The site's tables that the mods read and write (MySQL / MariaDB).

-- The users of the site: the donate balance is `money` (text, as the site keeps it), found by `name`;
-- the cabinet's rank on a server is `server_<index of the server>` ("status/end_prefixColour/prefix/nickColour/
-- textColour_unbans", FineProfile reads the one of fineprofile.cfg), the registration `reg_date` (unix seconds).
CREATE TABLE IF NOT EXISTS `dle_users` (
    `user_id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `name` VARCHAR(40) NOT NULL UNIQUE,
    `money` VARCHAR(32) NOT NULL DEFAULT '0',
    `server_1` VARCHAR(255) NOT NULL DEFAULT '',
    `reg_date` INT NOT NULL DEFAULT 0
) DEFAULT CHARSET = utf8mb4;

-- The online time that OnlineTimePlus writes, in seconds: `server_<index>` on each server, `total_time` on all.
CREATE TABLE IF NOT EXISTS `online_time` (
    `name` VARCHAR(40) NOT NULL PRIMARY KEY,
    `server_2` BIGINT NOT NULL DEFAULT 0,
    `total_time` BIGINT NOT NULL DEFAULT 0
) DEFAULT CHARSET = utf8mb4;

-- The journal of the cabinet: one row for each charge and refund made in the game.
CREATE TABLE IF NOT EXISTS `lk_logs` (
    `level` VARCHAR(16) NOT NULL,
    `action` VARCHAR(64) NOT NULL,
    `user_id` INT NOT NULL,
    `username` VARCHAR(40) NOT NULL,
    `ip` VARCHAR(45) NOT NULL,
    `user_agent` VARCHAR(255) NOT NULL,
    `message` TEXT NOT NULL,
    `meta` TEXT
) DEFAULT CHARSET = utf8mb4;
