/*
 * Checks, from class bytecode, that the Oritech classes the mixins target still have the expected
 * shape. inspect loads four ClassNodes and then verifies, in turn: the sendUpdate instance method,
 * the static sendBlockHandle method, the ordered call chain inside sendUpdate, the MessagePayload
 * accessors, and the TICK and SPARSE_TICK constants. The first failed check returns an unsupported
 * Result with a reason, and passing every check returns a supported one.
 */
package com.calnonix.mixin;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.service.IClassBytecodeProvider;

final class OritechCallChain {
    static final String NETWORKED_BLOCK_ENTITY = "rearth.oritech.api.networking.NetworkedBlockEntity";
    static final String NETWORK_MANAGER = "rearth.oritech.api.networking.NetworkManager";
    static final String MESSAGE_PAYLOAD = "rearth.oritech.api.networking.NetworkManager$MessagePayload";
    static final String SYNC_TYPE = "rearth.oritech.api.networking.SyncType";

    /**
     * ASM owner names and descriptors use slash-separated internal names, so the dotted class
     * names are converted once here.
     */
    private static final String NETWORKED_BLOCK_ENTITY_INTERNAL = NETWORKED_BLOCK_ENTITY.replace('.', '/');
    private static final String NETWORK_MANAGER_INTERNAL = NETWORK_MANAGER.replace('.', '/');
    private static final String MESSAGE_PAYLOAD_INTERNAL = MESSAGE_PAYLOAD.replace('.', '/');
    private static final String SYNC_TYPE_INTERNAL = SYNC_TYPE.replace('.', '/');

    private static final String SEND_UPDATE_DESCRIPTOR = "(L" + SYNC_TYPE_INTERNAL + ";)V";
    private static final String SEND_BLOCK_DESCRIPTOR =
            "(Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;)V";
    /**
     * Matches a void constructor taking a BlockPos, a ResourceLocation, a SyncType and a byte
     * array.
     */
    private static final String MESSAGE_PAYLOAD_CONSTRUCTOR_DESCRIPTOR =
            "(Lnet/minecraft/core/BlockPos;Lnet/minecraft/resources/ResourceLocation;L"
                    + SYNC_TYPE_INTERNAL + ";[B)V";

    private OritechCallChain() {
    }

    static Result inspect(IClassBytecodeProvider classes) {
        try {
            // Any failure to load a class node, linkage errors included, becomes an unsupported
            // result that names the exception type, instead of propagating.
            return inspect(
                    classes.getClassNode(NETWORKED_BLOCK_ENTITY),
                    classes.getClassNode(NETWORK_MANAGER),
                    classes.getClassNode(MESSAGE_PAYLOAD),
                    classes.getClassNode(SYNC_TYPE)
            );
        } catch (Exception | LinkageError exception) {
            return Result.unsupported("unable to inspect Oritech call chain: "
                    + exception.getClass().getSimpleName());
        }
    }

    static Result inspect(
            ClassNode networkedBlockEntity,
            ClassNode networkManager,
            ClassNode messagePayload,
            ClassNode syncType
    ) {
        MethodNode sendUpdate = findMethod(networkedBlockEntity, "sendUpdate", SEND_UPDATE_DESCRIPTOR);
        // sendUpdate must be a public instance method, matching the non-static head injection in
        // NetworkedBlockEntityMixin.
        if (sendUpdate == null || isStatic(sendUpdate.access) || !isPublic(sendUpdate.access)) {
            return Result.unsupported("missing instance NetworkedBlockEntity.sendUpdate(SyncType)");
        }

        MethodNode sendBlock = findMethod(networkManager, "sendBlockHandle", SEND_BLOCK_DESCRIPTOR);
        // sendBlockHandle must be static, as is the injected handler in
        // OritechNetworkManagerMixin.
        if (sendBlock == null || !isStatic(sendBlock.access)) {
            return Result.unsupported("missing static NetworkManager.sendBlockHandle(BlockEntity, payload)");
        }

        // This runs only after sendUpdate is known to exist, since the scan walks its instruction
        // list.
        if (!hasOrderedBroadcastChain(sendUpdate)) {
            return Result.unsupported(
                    "NetworkedBlockEntity.sendUpdate no longer follows the expected pre-update, "
                            + "payload, broadcast call chain"
            );
        }

        MethodNode syncTypeAccessor = findMethod(messagePayload, "syncType", "()L" + SYNC_TYPE_INTERNAL + ";");
        MethodNode messageAccessor = findMethod(messagePayload, "message", "()[B");
        // Both syncType() and message() must exist with these exact descriptors and be public.
        if (syncTypeAccessor == null || !isPublic(syncTypeAccessor.access)
                || messageAccessor == null || !isPublic(messageAccessor.access)) {
            return Result.unsupported("Oritech MessagePayload accessors are unavailable");
        }

        String syncTypeDescriptor = "L" + SYNC_TYPE_INTERNAL + ";";
        if (!hasPublicStaticField(syncType, "TICK", syncTypeDescriptor)
                || !hasPublicStaticField(syncType, "SPARSE_TICK", syncTypeDescriptor)) {
            return Result.unsupported("Oritech TICK or SPARSE_TICK synchronization type is unavailable");
        }

        return Result.supported("required Oritech call chain and Mixin targets detected");
    }

    // The three calls must appear in this order, other instructions may sit between them.
    private static boolean hasOrderedBroadcastChain(MethodNode method) {
        List<Invocation> required = List.of(
                new Invocation(
                        Opcodes.INVOKEVIRTUAL,
                        NETWORKED_BLOCK_ENTITY_INTERNAL,
                        "preNetworkUpdate",
                        SEND_UPDATE_DESCRIPTOR
                ),
                new Invocation(
                        Opcodes.INVOKESPECIAL,
                        MESSAGE_PAYLOAD_INTERNAL,
                        "<init>",
                        MESSAGE_PAYLOAD_CONSTRUCTOR_DESCRIPTOR
                ),
                new Invocation(
                        Opcodes.INVOKESTATIC,
                        NETWORK_MANAGER_INTERNAL,
                        "sendBlockHandle",
                        SEND_BLOCK_DESCRIPTOR
                )
        );

        // Greedy in-order scan: next points at the call still expected, and only a method call
        // matching it advances next. For example, preNetworkUpdate, an unrelated call,
        // MessagePayload.<init>, then sendBlockHandle matches at the first, third and fourth
        // calls. A sendBlockHandle that comes before <init> is skipped. Returning as soon as the
        // last call matches keeps next from indexing past the list.
        int next = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof MethodInsnNode invocation && required.get(next).matches(invocation)) {
                next++;
                if (next == required.size()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static MethodNode findMethod(ClassNode type, String name, String descriptor) {
        // A missing class node or method list yields null, which the callers report as
        // unsupported.
        if (type == null || type.methods == null) {
            return null;
        }
        for (MethodNode method : type.methods) {
            if (name.equals(method.name) && descriptor.equals(method.desc)) {
                return method;
            }
        }
        return null;
    }

    private static boolean hasPublicStaticField(ClassNode type, String name, String descriptor) {
        if (type == null || type.fields == null) {
            return false;
        }
        for (FieldNode field : type.fields) {
            if (name.equals(field.name)
                    && descriptor.equals(field.desc)
                    && isPublic(field.access)
                    && isStatic(field.access)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isStatic(int access) {
        return (access & Opcodes.ACC_STATIC) != 0;
    }

    private static boolean isPublic(int access) {
        return (access & Opcodes.ACC_PUBLIC) != 0;
    }

    /**
     * supported tells whether every check passed, and detail carries the reason text for either
     * outcome.
     */
    record Result(boolean supported, String detail) {
        static Result supported(String detail) {
            return new Result(true, detail);
        }

        static Result unsupported(String detail) {
            return new Result(false, detail);
        }
    }

    private record Invocation(int opcode, String owner, String name, String descriptor) {
        /**
         * Opcode, owner, name and descriptor must all be equal. A call through another owner class
         * or with a different invoke kind does not match.
         */
        boolean matches(MethodInsnNode invocation) {
            return opcode == invocation.getOpcode()
                    && owner.equals(invocation.owner)
                    && name.equals(invocation.name)
                    && descriptor.equals(invocation.desc);
        }
    }
}
