/*
 * Server game tests for the enchanter and the spell cloth recipe. Most tests build an enchanter
 * with six pillars, place a fake player beside it, load slot 0 with a tool and slot 1 with a wand,
 * and drive the block entity directly by calling tick. Covered here are payment and save/resume,
 * research and rank checks, pillar loss, distance, the menu, selection conflicts and compound
 * costs. Every test that places blocks removes them again in a finally block, so a failed
 * assertion doesn't leave the structure behind for later tests.
 */
package dorririo;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import tc4revival.content.CastingWandItem;
import tc4revival.content.TCArcane;
import tc4revival.content.TCEldritch;
import tc4revival.content.TCItems;
import tc4revival.content.WandParts;
import tc4revival.research.ResearchDefinitions;

import thaumcraft.api.ThaumcraftApiHelper;

@GameTestHolder("thaumcraft")
@PrefixGameTestTemplate(false)
public final class EnchanterServerTests {
    /**
     * Pillar offsets (x, z) from the enchanter, four blocks out on each side. The pillar test
     * removes the top of (−4, −4) to leave five.
     */
    private static final int[][] COLUMNS = {{-4, -4}, {-4, 0}, {-4, 4}, {4, -4}, {4, 0}, {4, 4}};

    private static FakePlayer player(GameTestHelper test, BlockPos pos) {
        // A fresh random UUID on each call gives each test its own player and research state.
        FakePlayer player = new FakePlayer(test.m_177100_(), new GameProfile(UUID.randomUUID(), "TTEnchanter"));
        player.m_20219_(pos.m_252807_());
        return player;
    }

    private static EnchanterEntity setup(GameTestHelper test, BlockPos pos) {
        // Each column is two obsidian tiles at heights 0 and 1, with nitor at height 2; the final
        // cast relies on the enchanter block having created its block entity.
        test.m_177100_().m_7731_(pos, Tinkerer.ENCHANTER.get().m_49966_(), 3);
        for (int[] column : COLUMNS) {
            BlockPos base = pos.m_7918_(column[0], 0, column[1]);
            test.m_177100_().m_7731_(base, TCEldritch.OBSIDIAN_TILE.get().m_49966_(), 3);
            test.m_177100_().m_7731_(base.m_7494_(), TCEldritch.OBSIDIAN_TILE.get().m_49966_(), 3);
            test.m_177100_().m_7731_(base.m_6630_(2), TCArcane.NITOR.get().m_49966_(), 3);
        }
        return (EnchanterEntity) test.m_177100_().m_7702_(pos);
    }

    private static void cleanup(GameTestHelper test, BlockPos pos) {
        // The block entity is removed before the blocks; all three layers of each column are
        // cleared.
        test.m_177100_().m_46747_(pos);
        test.m_177100_().m_7471_(pos, false);
        for (int[] column : COLUMNS) {
            for (int y = 0; y < 3; y++) {
                test.m_177100_().m_7471_(pos.m_7918_(column[0], y, column[1]), false);
            }
        }
    }

    private static ItemStack wand() {
        return ((CastingWandItem) TCItems.CASTING_WAND.get()).create(WandParts.Rod.SILVERWOOD,
                WandParts.Cap.GOLD, false, true);
    }

    @GameTest(template = "wand_test_empty")
    public static void tinkererEnchanterTransactionSaveResumeAndPayment(GameTestHelper test) {
        BlockPos pos = test.m_177449_(new BlockPos(2, 2, 2));
        EnchanterEntity entity = setup(test, pos);
        FakePlayer player = player(test, pos);
        ItemStack tool = new ItemStack(Items.f_42390_);
        tool.m_41714_(Component.m_237113_("Preserved"));
        // The tool carries damage 7 and a custom name so that the test can check that both survive
        // enchanting.
        tool.m_41721_(7);
        entity.items.setStackInSlot(0, tool);
        entity.items.setStackInSlot(1, wand());
        try {
            test.m_246336_(entity.pillars().size() == 6
                    && entity.choose(player, ResourceLocation.parse("minecraft:unbreaking"), 1)
                    && entity.start(player), "Six pillars and valid selection start work");
            // The costs are snapshotted before ticking so that the wand charge can be checked
            // against the exact amounts of this transaction after it ends.
            Map<String, Integer> costs = Map.copyOf(entity.costs());
            for (int i = 0; i < 10; i++) {
                entity.tick();
            }
            // After ten ticks the total paid across all aspects must be 10, so each tick pays one
            // unit overall.
            int paid = entity.paid().values().stream().mapToInt(Integer::intValue).sum();
            test.m_246336_(paid == 10, "One vis unit per tick");

            // Recreate the block entity from its saved NBT and put it in place of the old one.
            EnchanterEntity restored = new EnchanterEntity(pos, entity.m_58900_());
            // The replacement entity is loaded from the old one's saved tag and swapped into the
            // level; the work must still be running, with the same 10 units paid.
            restored.m_142466_(entity.m_187482_());
            test.m_177100_().m_46747_(pos);
            test.m_177100_().m_151523_(restored);
            entity = restored;
            test.m_246336_(entity.working()
                            && entity.paid().values().stream().mapToInt(Integer::intValue).sum() == 10,
                    "Working transaction resumes saved payment");

            // 1000 ticks is an upper bound so that a stalled transaction fails the assertion
            // instead of looping forever.
            for (int i = 0; i < 1000 && entity.working(); i++) {
                entity.tick();
            }
            ItemStack result = entity.items.getStackInSlot(0);
            test.m_246336_(!entity.working()
                    && EnchantmentHelper.m_44843_(Enchantments.f_44986_, result) == 1
                    && result.m_41773_() == 7 && result.m_41786_().getString().equals("Preserved"),
                    "Enchant once without losing damage/name");
            ItemStack charged = entity.items.getStackInSlot(1);
            for (Map.Entry<String, Integer> cost : costs.entrySet()) {
                // Expects each wand tag to have dropped by 100 per cost unit from 10 000; for
                // example, a cost of 12 leaves 8 800.
                test.m_246336_(charged.m_41783_().m_128451_(cost.getKey()) == 10_000 - cost.getValue() * 100,
                        "Exact saved transaction payment: " + cost.getKey());
            }
            // Once the tool carries an enchantment, a new selection is refused.
            test.m_246336_(!entity.choose(player, ResourceLocation.parse("minecraft:efficiency"), 1),
                    "Already enchanted tool must first use spell cloth");
            test.m_177412_();
        } finally {
            cleanup(test, pos);
        }
    }

    @GameTest(template = "wand_test_empty")
    public static void tinkererEnchanterResearchPermissionsPillarsAndMenu(GameTestHelper test) {
        BlockPos pos = test.m_177449_(new BlockPos(2, 2, 2));
        EnchanterEntity entity = setup(test, pos);
        FakePlayer player = player(test, pos);
        entity.items.setStackInSlot(0, new ItemStack(Items.f_42474_));
        entity.items.setStackInSlot(1, wand());
        ResourceLocation id = ResourceLocation.parse("thaumic_tinkerer:ascent_boost");
        try {
            // The exclusive enchantment is refused until its research is completed; afterwards
            // rank 1 passes and rank 5 is rejected as above the maximum.
            test.m_246336_(!entity.choose(player, id, 1), "Unknown research cannot select exclusive enchantment");
            ThaumcraftApiHelper.completeResearch(player, "thaumic_tinkerer:TTENCH_ASCENT_BOOST");
            test.m_246336_(!entity.choose(player, id, 5) && entity.choose(player, id, 1),
                    "Rank validated against maximum");

            EnchanterMenu menu = new EnchanterMenu(1, player.m_150109_(), entity,
                    EnchanterMenu.options(player));
            // Menu button 0 starts the work, matching the screen's start button.
            test.m_246336_(menu.m_6366_(player, 0), "Validated menu starts operation");
            // While working, slot 0 refuses pickup and a quick move returns nothing.
            test.m_246336_(!menu.m_38853_(0).m_8010_(player) && menu.m_7648_(player, 0).m_41619_(),
                    "Working tool cannot be withdrawn");
            entity.tick();
            test.m_246336_(!entity.paid().isEmpty(), "Payment started");
            // Removes the nitor on one pillar after payment has begun; the next tick must cancel
            // the work, clear the partial payment and free slot 0 again.
            test.m_177100_().m_7471_(pos.m_7918_(-4, 2, -4), false);
            entity.tick();
            test.m_246336_(!entity.working() && entity.paid().isEmpty() && menu.m_38853_(0).m_8010_(player),
                    "Missing pillar cancels and clears partial payment");
            test.m_246336_(!entity.start(player), "Five pillars cannot restart");

            // With the player 20 blocks away along x, both the menu button and direct selection
            // are refused.
            player.m_20219_(pos.m_252807_().m_82520_(20.0, 0.0, 0.0));
            test.m_246336_(!menu.m_6366_(player, 1)
                    && !entity.choose(player, id, 2), "Distance checked for menu and selection");
            test.m_246336_(!entity.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent(),
                    "Legacy machine exposes no hopper automation");
            // The research entries must list 4 and 2 pages.
            test.m_246336_(ResearchDefinitions.server().pages().require("thaumic_tinkerer:ENCHANTER").size() == 4
                    && ResearchDefinitions.server().pages()
                    .require("thaumic_tinkerer:SPELL_CLOTH").size() == 2,
                    "Complete obtaining research pages");
            test.m_177412_();
        } finally {
            cleanup(test, pos);
        }
    }

    @GameTest(template = "wand_test_empty")
    public static void tinkererSpellClothCraftIsPureAndExhausts(GameTestHelper test) {
        FakePlayer player = player(test, test.m_177449_(new BlockPos(2, 2, 2)));
        CraftingMenu menu = new CraftingMenu(1, player.m_150109_());
        // A 2x2 grid with the cloth in slot 0 and an enchanted, damaged, named tool in slot 1.
        TransientCraftingContainer grid = new TransientCraftingContainer(menu, 2, 2);
        ItemStack cloth = new ItemStack(Tinkerer.SPELL_CLOTH.get());
        ItemStack tool = new ItemStack(Items.f_42388_);
        tool.m_41663_(Enchantments.f_44977_, 3);
        tool.m_41721_(12);
        tool.m_41714_(Component.m_237113_("Named"));
        grid.m_6836_(0, cloth);
        grid.m_6836_(1, tool);
        SpellClothRecipe recipe = (SpellClothRecipe) test.m_177100_().m_7465_()
                .m_44043_(ResourceLocation.parse("thaumic_tinkerer:spell_cloth_disenchant")).orElseThrow();
        test.m_246336_(recipe.matches(grid, test.m_177100_()), "Two-item disenchantment recipe matches");
        // Assembling twice checks that previewing is repeatable. The output drops the enchantments
        // but keeps damage 12 and the name, and neither the input tool nor the cloth is changed.
        ItemStack output = recipe.assemble(grid, test.m_177100_().m_9598_());
        recipe.assemble(grid, test.m_177100_().m_9598_());
        test.m_246336_(!output.m_41793_() && output.m_41773_() == 12
                        && output.m_41786_().getString().equals("Named") && tool.m_41793_()
                        && cloth.m_41773_() == 0,
                "Repeated preview neither mutates inputs nor loses unrelated NBT");

        NonNullList<ItemStack> remaining = recipe.getRemainingItems(grid);
        // Only the cloth comes back, worn by 1; slot 1 stays empty so that the tool isn't
        // duplicated.
        test.m_246336_(remaining.get(0).m_41773_() == 1 && remaining.get(1).m_41619_(),
                "Only damaged cloth remains, never a duplicate tool");
        // At damage 34 the next use is the 35th, so the cloth comes back empty.
        cloth.m_41721_(34);
        test.m_246336_(recipe.getRemainingItems(grid).get(0).m_41619_(), "Cloth consumed on 35th use");
        // Adding a third item in slot 2 must stop the recipe from matching.
        grid.m_6836_(2, new ItemStack(Items.f_42398_));
        test.m_246336_(!recipe.matches(grid, test.m_177100_()), "Extra ingredient rejected");
        test.m_177412_();
    }

    @GameTest(template = "wand_test_empty")
    public static void tinkererEnchanterCompatibilityAndCompoundCosts(GameTestHelper test) {
        BlockPos pos = test.m_177449_(new BlockPos(2, 2, 2));
        EnchanterEntity entity = setup(test, pos);
        FakePlayer player = player(test, pos);
        try {
            entity.items.setStackInSlot(0, new ItemStack(Items.f_42388_));
            // Sharpness and smite conflict, so the second choice is refused.
            test.m_246336_(entity.choose(player, ResourceLocation.parse("minecraft:sharpness"), 1)
                            && !entity.choose(player, ResourceLocation.parse("minecraft:smite"), 1),
                    "Conflicting selections rejected");
            // Replacing the item in slot 0 must clear the earlier selection before lure can be
            // chosen.
            entity.items.setStackInSlot(0, new ItemStack(Items.f_42523_));
            test.m_246336_(entity.selected().isEmpty()
                            && entity.choose(player, ResourceLocation.parse("minecraft:lure"), 1),
                    "Changing tool clears old selections");
            // The cost map must not contain "bestia" but must carry more than 24 aqua, so the
            // compound is paid through its primals.
            test.m_246336_(!entity.costs().containsKey("bestia")
                            && entity.costs().get("aqua") > 24,
                    "Compound beast cost decomposed into payable primals instead of silently free");
            test.m_177412_();
        } finally {
            cleanup(test, pos);
        }
    }
}
