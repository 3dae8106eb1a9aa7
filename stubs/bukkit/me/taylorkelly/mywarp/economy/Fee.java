// Stand-in for MyWarp's Fee: the actions that carry a price.
package me.taylorkelly.mywarp.economy;

public enum Fee {
    CREATE, CREATE_PRIVATE, GIVE, INVITE, PRIVATE, PUBLIC, UPDATE, WARP_TO, WELCOME
}
