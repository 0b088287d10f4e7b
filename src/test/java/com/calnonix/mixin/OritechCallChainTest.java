/*
 * Reads, as ASM class nodes from the class path, the four Oritech classes that OritechCallChain
 * checks. Each case alters one node and asserts whether the chain is still accepted and, in some
 * cases, the exact reason given. Every case reads fresh nodes, so an edit made in one never
 * reaches the next. A bytecode provider that fails every lookup checks that an unreadable class
 * yields a detail message rather than an exception.
 */
package com.calnonix.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.service.IClassBytecodeProvider;

/** Against the class nodes of the Oritech classes on the class path, as the mixin config plugin reads them. */
class OritechCallChainTest {
    private static ClassNode node(String name) {
        // The class file is located as a resource of the system class loader, and
        // try-with-resources closes the stream. Flags 0 keep method bodies, so call order can be
        // inspected.
        try (InputStream in = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Array indexes 0 to 3 follow the argument order of OritechCallChain.inspect, and changed
     * picks the node to alter. Passing a no-op consumer leaves every node untouched.
     */
    private static OritechCallChain.Result inspect(int changed, Consumer<ClassNode> change) {
        ClassNode[] classes = {node(OritechCallChain.NETWORKED_BLOCK_ENTITY), node(OritechCallChain.NETWORK_MANAGER),
                node(OritechCallChain.MESSAGE_PAYLOAD), node(OritechCallChain.SYNC_TYPE)};
        change.accept(classes[changed]);
        return OritechCallChain.inspect(classes[0], classes[1], classes[2], classes[3]);
    }

    /**
     * Matches by name only and ignores the descriptor. A missing method throws
     * NoSuchElementException and fails the test.
     */
    private static MethodNode method(ClassNode type, String name) {
        return type.methods.stream().filter(method -> method.name.equals(name)).findFirst().orElseThrow();
    }

    @Test
    void theOritechChainIsAccepted() {
        assertTrue(inspect(0, type -> { }).supported());
    }

    @Test
    void eachMismatchIsRejectedWithItsReason() {
        // Adding ACC_STATIC makes sendUpdate no longer an instance method, and the detail names
        // the expected instance signature.
        assertEquals("missing instance NetworkedBlockEntity.sendUpdate(SyncType)",
                inspect(0, type -> method(type, "sendUpdate").access |= Opcodes.ACC_STATIC).detail());
        assertFalse(inspect(1, type -> method(type, "sendBlockHandle").access &= ~Opcodes.ACC_STATIC).supported());
        // The broadcast moved ahead of the pre-update call breaks the chain's order.
        OritechCallChain.Result reordered = inspect(0, type -> {
            MethodNode sendUpdate = method(type, "sendUpdate");
            for (var instruction : sendUpdate.instructions) {
                // The preNetworkUpdate call is moved to the end of sendUpdate's instruction list.
                // The loop breaks at once because the list was just changed under the iteration.
                if (instruction instanceof MethodInsnNode call && call.name.equals("preNetworkUpdate")) {
                    sendUpdate.instructions.remove(call);
                    sendUpdate.instructions.add(call);
                    break;
                }
            }
        });
        assertTrue(reordered.detail().startsWith("NetworkedBlockEntity.sendUpdate no longer follows"));
        // The assignment replaces every access flag with ACC_PRIVATE, so any public or static flag
        // is dropped as well.
        assertFalse(inspect(2, type -> method(type, "message").access = Opcodes.ACC_PRIVATE).supported());
        assertFalse(inspect(3, type -> type.fields.removeIf(field -> field.name.equals("SPARSE_TICK"))).supported());
        // Both longer getClassNode overloads delegate to the one-argument form, so every lookup
        // fails. The detail names the exception by its simple class name.
        assertEquals("unable to inspect Oritech call chain: ClassNotFoundException",
                OritechCallChain.inspect(new IClassBytecodeProvider() {
                    @Override
                    public ClassNode getClassNode(String name) throws ClassNotFoundException {
                        throw new ClassNotFoundException(name);
                    }

                    @Override
                    public ClassNode getClassNode(String name, boolean transform) throws ClassNotFoundException {
                        return getClassNode(name);
                    }

                    @Override
                    public ClassNode getClassNode(String name, boolean transform, int flags) throws ClassNotFoundException {
                        return getClassNode(name);
                    }
                }).detail());
    }
}
