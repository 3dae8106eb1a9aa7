/*
 * Groups the network messages of the yes/no request feature. Show carries a request's id,
 * remaining milliseconds, texts and a flag byte, and Dismiss carries only an id; both are handed
 * to the proxy. Hello and Answer take the sending player from the server handler and pass it to
 * RequestServer. Each fromBytes reads the fields in exactly the order its toBytes writes them, so
 * changing one side alone corrupts every later field. The no-argument constructors give the
 * network layer empty instances that fromBytes then fills in.
 */
package su.fm.finenotifications;

import cpw.mods.fml.common.network.ByteBufUtils;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;

public final class RequestMessages {

    private RequestMessages() {}

    /** Версия протокола запросов, передаётся в Hello. */
    public static final int VERSION = 2;

    public static final class Show implements IMessage {
        public int id, millisLeft;
        /**
         * The defaults are empty strings, and the package constructor also maps null to empty, so
         * toBytes gets strings to write.
         */
        public String title = "", icon = "", text = "", yes = "", no = "";
        /**
         * Sent as one byte and read back unsigned, so only the low 8 bits survive: 0x1FF arrives
         * as 255.
         */
        public int flags;

        public Show() {}

        Show(int id, int millisLeft, String title, String icon, String text, String yes, String no, int flags) {
            this.id = id;
            this.millisLeft = millisLeft;
            this.title = title == null ? "" : title;
            this.icon = icon == null ? "" : icon;
            this.text = text == null ? "" : text;
            this.yes = yes == null ? "" : yes;
            this.no = no == null ? "" : no;
            this.flags = flags;
        }

        @Override
        public void fromBytes(ByteBuf buf) {
            id = buf.readInt();
            millisLeft = buf.readInt();
            title = ByteBufUtils.readUTF8String(buf);
            icon = ByteBufUtils.readUTF8String(buf);
            text = ByteBufUtils.readUTF8String(buf);
            yes = ByteBufUtils.readUTF8String(buf);
            no = ByteBufUtils.readUTF8String(buf);
            flags = buf.readUnsignedByte();
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeInt(id);
            buf.writeInt(millisLeft);
            ByteBufUtils.writeUTF8String(buf, title);
            ByteBufUtils.writeUTF8String(buf, icon);
            ByteBufUtils.writeUTF8String(buf, text);
            ByteBufUtils.writeUTF8String(buf, yes);
            ByteBufUtils.writeUTF8String(buf, no);
            buf.writeByte(flags);
        }

        public static final class Handler implements IMessageHandler<Show, IMessage> {
            @Override
            public IMessage onMessage(Show message, MessageContext ctx) {
                // Does no work itself and returns null, so no reply message is sent.
                FineNotifications.proxy.showRequest(message);
                return null;
            }
        }
    }

    public static final class Dismiss implements IMessage {
        public int id;

        public Dismiss() {}

        Dismiss(int id) {
            this.id = id;
        }

        @Override
        public void fromBytes(ByteBuf buf) {
            id = buf.readInt();
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeInt(id);
        }

        public static final class Handler implements IMessageHandler<Dismiss, IMessage> {
            @Override
            public IMessage onMessage(Dismiss message, MessageContext ctx) {
                FineNotifications.proxy.dismissRequest(message.id);
                return null;
            }
        }
    }

    public static final class Hello implements IMessage {
        /**
         * Defaults to VERSION, so a sender only needs new Hello(). It travels as a short, so
         * values above 32767 would come back negative.
         */
        public int version = VERSION;

        @Override
        public void fromBytes(ByteBuf buf) {
            version = buf.readShort();
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeShort(version);
        }

        public static final class Handler implements IMessageHandler<Hello, IMessage> {
            @Override
            public IMessage onMessage(Hello message, MessageContext ctx) {
                // If the player is null, the message is dropped.
                EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
                if (player != null) RequestServer.hello(player, message.version);
                return null;
            }
        }
    }

    public static final class Answer implements IMessage {
        public int id;
        public boolean yes;

        public Answer() {}

        public Answer(int id, boolean yes) {
            this.id = id;
            this.yes = yes;
        }

        @Override
        public void fromBytes(ByteBuf buf) {
            id = buf.readInt();
            yes = buf.readBoolean();
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeInt(id);
            buf.writeBoolean(yes);
        }

        public static final class Handler implements IMessageHandler<Answer, IMessage> {
            @Override
            public IMessage onMessage(Answer message, MessageContext ctx) {
                EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
                // Uses the same null-player guard as Hello. The id and the choice go to
                // RequestServer.answer without checks here.
                if (player != null) RequestServer.answer(player, message.id, message.yes);
                return null;
            }
        }
    }
}
