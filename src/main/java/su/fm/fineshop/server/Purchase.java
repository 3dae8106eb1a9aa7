package su.fm.fineshop.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

import su.fm.finelib.price.Comp;
import su.fm.finelib.price.Fmt;
import su.fm.finelib.server.Inv;
import su.fm.finelib.server.Payment;
import su.fm.fineshop.FineShop;
import su.fm.fineshop.model.Lot;
import su.fm.fineshop.model.Shop;
import su.fm.fineshop.model.Tab;

/**
 * Одна покупка: лот, вариант цены, количество и оплата. Объект умеет проверить
 * и провести покупку через общий расчёт {@link Payment} и описать её для лога,
 * кабинета и чата.
 */
final class Purchase {

	/** Имя предмета по id и meta для текста покупки. */
	static String itemToken (String id, int meta) {
		return Payment.itemToken(id, meta);
	}

	static String lotToken (Lot l) {
		return l.name.isEmpty() ? itemToken(l.item, l.meta) : l.name;
	}

	/** Кошелёк: экономика сервера через {@link Hooks}. */
	private static final Payment.Wallet WALLET = new Payment.Wallet() {
		@Override
		public boolean has () { return Hooks.hasEconomy(); }

		@Override
		public double balance (String name) { return Hooks.balance(name); }

		@Override
		public boolean withdraw (String name, double amount) { return Hooks.withdraw(name, amount); }

		@Override
		public boolean deposit (String name, double amount) { return Hooks.deposit(name, amount); }

	};

	/** Товар лота: проверка места в инвентаре и выдача. */
	private final Payment.Goods goods = new Payment.Goods() {
		@Override
		public String fits (ItemStack[] plan) {
			ItemStack g = Lot.goods(lot);
			if (g == null) return "Этот товар сейчас не продаётся: предмета нет на сервере.";
			long total = goodsCount();
			// The check gives into a copy of the planned inventory, so nothing real changes; only
			// give() touches the player's slots.
			ItemStack[] after = Inv.copy(plan);
			// Inv.give returns how many pieces went in; fewer than total means the goods do not
			// fit after payment.
			long put = Inv.give(after, g, total);
			if (put < total)
				return "Нет места в инвентаре: для " + total + " шт. нужно " + Inv.slotsFor(g, total)
					+ " свободн. слотов (после оплаты свободно "
					+ Inv.free(plan) + "). Освободите место и купите снова.";
			return null;
		}

		@Override
		public String give (ItemStack[] real) {
			ItemStack g = Lot.goods(lot);
			long total = goodsCount();
			// This runs on the real inventory after payment, so the item and the room are checked
			// again; null means everything was given.
			if (g == null || Inv.give(real, g, total) < total) return "Нет места в инвентаре.";
			return null;
		}

	};

	final EntityPlayerMP player;

	final String name;

	final Lot lot;

	/** Версия лота, которую видел игрок (пакет). */
	final int ver;

	final int alt;

	final int units;

	final long nonce;

	final List<Comp> price;

	/** Денежная и донатная части оплаты. */
	final BigDecimal money, donate;

	/**
	 * Passed to settle as is; it stays empty unless the caller sets it first.
	 */
	String op = "";

	private final Payment pay;

	Purchase (EntityPlayerMP player, Lot lot, int ver, int alt, int units, long nonce) {
		this.player = player;
		name = player.func_70005_c_();
		this.lot = lot;
		this.ver = ver;
		this.alt = alt;
		this.units = units;
		this.nonce = nonce;
		// alt must be a valid index into lot.price, or get throws before any payment object
		// exists.
		price = lot.price.get(alt);
		pay = new Payment(player, price, units);
		money = pay.money;
		donate = pay.donate;
	}

	/** Товара в штуках: лот продаёт {@code count} штук на одну единицу. */
	long goodsCount () { return (long) lot.count * units; }

	boolean moneyLost () { return pay.moneyLost; }

	/** Проверить оплату и место в инвентаре, ничего не списывая. */
	String check (ShopConfig cfg) {
		return pay.check(WALLET, cfg::money, goods);
	}

	/** Списать оплату и выдать товар, с записью в лог. */
	String settle (ShopConfig cfg) {
		return pay.settle(WALLET, cfg::money, goods, "FineShop", FineShop.LOG, Logs::purchase, op);
	}

	/** Строка покупки для лога. */
	String describe () {
		List<String> parts = new ArrayList<>();
		for (Comp c: price) parts.add(c.describe(units));
		return "lot=" + lot.id + " (" + lot.describe() + ") units=" + units + " goods=" + goodsCount()
			+ " alt=" + (alt + 1) + " paid=[" + String.join(" + ", parts) + "]";
	}

	/** Подпись покупки для кабинета: имя без цветовых кодов, количество и источник. */
	String cabinetWhat () {
		String n = lot.name.isEmpty() ? (lot.item.isEmpty() ? "bukkit:" + lot.bukkit : lot.item) : lot.name;
		// Colour codes with § or & (0-9, a-f, k-o, r, any case) are removed, and {i:mod:item...}
		// keeps only mod:item; for example "&6Gold {i:minecraft:apple:0}" becomes "Gold
		// minecraft:apple".
		n = n.replaceAll("(?i)[§&][0-9a-fk-or]", "").replaceAll("\\{i:([^}:]+:[^}:]+)[^}]*\\}", "$1").trim();
		return (n.isEmpty() ? "lot " + lot.id : n) + " x" + goodsCount() + " (FineShop)";
	}

	/** Итог покупки для чата: что куплено и чем заплачено. */
	String doneText (ShopConfig cfg) {
		List<String> parts = new ArrayList<>();
		for (Comp c: price) {
			// Money and donate parts are not listed as items; they are added below, money first
			// and donate last.
			if (c.money() || c.donate()) continue;
			parts.add((!c.ore.isEmpty() ? c.ore : itemToken(c.id, c.meta)) + " x" + (long) c.count * units);
		}
		if (money.signum() > 0) parts.add(0, cfg.money(money));
		if (donate.signum() > 0) parts.add(Fmt.nice(donate) + " " + cfg.donateCurrency);
		return "Куплено: " + lotToken(lot) + " x" + goodsCount()
			+ (parts.isEmpty() ? "" : " за " + String.join(" + ", parts)) + '.';
	}

	/** Вкладка, в которой лежит лот. */
	static Tab tabOf (Shop shop, Lot l) {
		return shop.tabOf(l.id);
	}

}
