-- The site's tables that the mods read and write (MySQL / MariaDB).

-- The users of the site: the donate balance is `money` (text, as the site keeps it), found by `name`.
CREATE TABLE IF NOT EXISTS `dle_users` (
    `user_id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `name` VARCHAR(40) NOT NULL UNIQUE,
    `money` VARCHAR(32) NOT NULL DEFAULT '0'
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
