/*
 * Carries a client's request to the server: an operation (INFO, OPEN or HISTORY), a sequence
 * number, a box kind, a count, a buy amount and a unit price. toBytes and fromBytes must keep the
 * same field order and widths. The handler drops any request whose kind is longer than 64
 * characters. Otherwise it queues a call to Chests.ask on CustomBoxes.serverQueue.
 */
package su.fm.customboxes.net;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.customboxes.Chests;
import su.fm.customboxes.CustomBoxes;

public class ChestsAsk implements IMessage {

    public static final byte INFO = 0, OPEN = 1, HISTORY = 2;

    public byte op;
    public int seq;
    public String kind = "";
    public int n;
    public int buy;
    public double unitPrice;

    public ChestsAsk() {}

    public ChestsAsk(byte op, int seq, String kind, int n, int buy, double unitPrice) {
        this.op = op;
        this.seq = seq;
        // A null kind is stored as an empty string, so toBytes always has a string to write.
        this.kind = kind == null ? "" : kind;
        this.n = n;
        this.buy = buy;
        this.unitPrice = unitPrice;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(op);
        buf.writeInt(seq);
        ByteBufUtils.writeUTF8String(buf, kind);
        // n goes as one signed byte and buy as a signed short, so they come back unchanged only
        // within -128..127 and -32768..32767; n = 200, for example, is read as -56.
        buf.writeByte(n);
        buf.writeShort(buy);
        buf.writeDouble(unitPrice);
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        op = buf.readByte();
        seq = buf.readInt();
        kind = ByteBufUtils.readUTF8String(buf);
        n = buf.readByte();
        buy = buf.readShort();
        unitPrice = buf.readDouble();
    }

    public static class Handler implements IMessageHandler<ChestsAsk, IMessage> {
        @Override
        public IMessage onMessage(ChestsAsk message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            if (message.kind.length() > 64) {
                return null;
            }
            CustomBoxes.serverQueue.add(() -> {
                // The check is made when the queued task runs, not when the message arrives, so a
                // player whose state changed in between is skipped.
                if (player.field_71135_a != null && !player.field_70128_L) {
                    Chests.ask(player, message);
                }
            });
            // Returning null sends no reply message.
            return null;
        }
    }
}
