/*
 * Client-side screen for the enchanter menu, registered once during client setup. Each background
 * draw rebuilds the view from the menu's options and its block entity. It filters the options down
 * to those that apply to the item in slot 0. It deals those into sixteen fixed choice buttons by
 * the current page, and enables or dims each button based on whether the machine is working and on
 * conflicts with the current selection. It then draws the remaining cost per aspect. Clicks are
 * sent as button numbers: 0 starts the work, and option index plus one picks that option.
 */
package dorririo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;

import tc4revival.aspect.Aspect;

@Mod.EventBusSubscriber(modid = "thaumic_tinkerer", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EnchanterScreen extends AbstractContainerScreen<EnchanterMenu> {
    /**
     * The sixteen choice widgets, rebuilt on each init; draw code reassigns which option each one
     * shows.
     */
    private final List<Choice> choices = new ArrayList<>();
    private Button start;
    /**
     * Zero-based page of sixteen candidates. The "›" button raises it without bound, and the
     * background draw clamps it back to the last page before using it.
     */
    private int page;

    public EnchanterScreen(EnchanterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registration goes through enqueueWork so that it runs on the setup work queue instead of
        // the parallel event thread.
        event.enqueueWork(() -> MenuScreens.m_96206_(Tinkerer.ENCHANTER_MENU.get(), EnchanterScreen::new));
    }

    /**
     * Forwards a button number together with the menu's f_38840_ through f_91072_, and does
     * nothing when either client reference is null.
     */
    private void send(int button) {
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, button);
        }
    }

    @Override
    protected void m_7856_() {
        // Choices are cleared before widgets are added again, so a repeated init doesn't leave
        // stale buttons in the list.
        super.m_7856_();
        this.choices.clear();
        this.start = this.m_142416_(Button.m_253074_(Component.m_237113_("▶"), b -> this.send(0))
                .m_252987_(this.f_97735_ + 150, this.f_97736_ + 6, 20, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("‹"), b -> this.page = Math.max(0, this.page - 1))
                .m_252987_(this.f_97735_ + 3, this.f_97736_ + 56, 12, 16).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("›"), b -> this.page++)
                .m_252987_(this.f_97735_ + 17, this.f_97736_ + 56, 12, 16).m_253136_());
        // Lays out two rows of eight, 16 px apart across and 24 px down; for example, i = 9 lands
        // at column 1 of row 1, offset (50, 54) from the screen corner.
        for (int i = 0; i < 16; i++) {
            Choice choice = new Choice(this.f_97735_ + 34 + i % 8 * 16,
                    this.f_97736_ + 30 + i / 8 * 24);
            this.choices.add(this.m_142416_(choice));
        }
    }

    /**
     * Returns menu option indices, not enchantments, so that the result lines up with the button
     * numbers sent to the server. It is empty when slot 0 is empty or when the stack or the
     * enchantment checks reject it.
     */
    private List<Integer> candidates() {
        List<Integer> result = new ArrayList<>();
        ItemStack stack = this.f_97732_.entity.items.getStackInSlot(0);
        for (int i = 0; i < this.f_97732_.options.size(); i++) {
            Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(this.f_97732_.options.get(i).enchantment());
            if (enchantment != null && !stack.m_41619_() && !stack.m_41793_() && enchantment.m_6081_(stack)) {
                result.add(i);
            }
        }
        return result;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
        graphics.m_280218_(ResourceLocation.parse("thaumic_tinkerer:textures/gui/osmotic_enchanter.png"),
                this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        List<Integer> candidates = this.candidates();
        // Integer division truncates toward zero, so 0 candidates gives (−1)/16 = 0, 16 gives page
        // 0 and 17 gives page 1.
        int lastPage = Math.max(0, (candidates.size() - 1) / 16);
        this.page = Math.min(this.page, lastPage);
        for (int i = 0; i < this.choices.size(); i++) {
            Choice choice = this.choices.get(i);
            // Slot i on page p shows candidate p*16+i; slots past the end get index −1 and are
            // hidden by the next line.
            int candidate = this.page * 16 + i;
            choice.index = candidate < candidates.size() ? candidates.get(candidate) : -1;
            choice.f_93624_ = choice.index >= 0;
            choice.f_93623_ = !this.f_97732_.entity.working();
            if (choice.index >= 0) {
                EnchanterCatalog.Entry entry = this.f_97732_.options.get(choice.index);
                Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(entry.enchantment());
                int current = this.f_97732_.entity.selected().getOrDefault(entry.enchantment(), 0);
                // A choice is disabled if any other selected enchantment fails m_44695_ against
                // it; its own entry is skipped so that it can still be cycled.
                for (ResourceLocation selected : this.f_97732_.entity.selected().keySet()) {
                    if (!selected.equals(entry.enchantment())
                            && !enchantment.m_44695_(ForgeRegistries.ENCHANTMENTS.getValue(selected))) {
                        choice.f_93623_ = false;
                    }
                }
                // The tooltip shows the name and cost at the current level, or at level 1 when the
                // option is not yet selected, with a translated hint line in between.
                choice.m_257544_(Tooltip.m_257550_(enchantment.m_44700_(Math.max(1, current)).m_6881_()
                        .m_130946_("\n").m_7220_(Component.m_237115_("gui.thaumic_tinkerer.enchanter.cycle"))
                        .m_130946_("\n" + entry.cost(Math.max(1, current)))));
            }
        }
        // Starting needs an idle machine and at least one selection.
        this.start.f_93623_ = !this.f_97732_.entity.working() && !this.f_97732_.entity.selected().isEmpty();
        int shown = 0;
        for (Map.Entry<String, Integer> entry : this.f_97732_.entity.costs().entrySet()) {
            // Shows what is still owed, never below zero; for example, a cost of 30 with 12 paid
            // shows 18.
            int remaining = Math.max(0, entry.getValue() - this.f_97732_.entity.paid()
                    .getOrDefault(entry.getKey(), 0));
            // Icons step 20 px to the right, and the column index wraps after six.
            int x = this.f_97735_ + 31 + shown % 6 * 20;
            int y = this.f_97736_ + 6;
            graphics.m_280163_(Aspect.texture(entry.getKey()), x, y, 0.0F, 0.0F, 16, 16, 16, 16);
            // Push/pop keeps the translate and 0.6 scale local to this label. Drawing at minus the
            // text width right-aligns the number against the icon's right edge.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x + 16.0F, y + 11.0F, 0.0F);
            graphics.m_280168_().m_85841_(0.6F, 0.6F, 1.0F);
            String label = Integer.toString(remaining);
            graphics.m_280056_(this.f_96547_, label, -this.f_96547_.m_92895_(label), 0, 0xFFFFFF, true);
            graphics.m_280168_().m_85849_();
            shown++;
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int x, int y) {}

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // The call before super draws beneath the screen, and the call after it draws on top.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partial);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    /**
     * Button for one enchantment option; an index of -1 leaves the slot empty.
     */
    private final class Choice extends Button {
        /**
         * Index into the menu's options, set on each background draw; −1 means the slot is unused.
         */
        int index = -1;

        Choice(int x, int y) {
            // The press handler is a no-op because the press override below sends the click
            // directly.
            super(x, y, 16, 20, Component.m_237119_(), b -> {}, f_252438_);
        }

        @Override
        public void m_5691_() {
            // The index is shifted by one because button 0 is reserved for the start button.
            if (this.index >= 0) {
                EnchanterScreen.this.send(this.index + 1);
            }
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
            if (this.index < 0) {
                return;
            }
            EnchanterCatalog.Entry entry = EnchanterScreen.this.f_97732_.options.get(this.index);
            graphics.m_280163_(entry.icon(), this.m_252754_(), this.m_252907_(), 0.0F, 0.0F, 16, 16, 16, 16);
            int current = EnchanterScreen.this.f_97732_.entity.selected().getOrDefault(entry.enchantment(), 0);
            // A selected option gets a coloured frame with its chosen level drawn in the corner.
            if (current > 0) {
                graphics.m_280637_(this.m_252754_() - 1, this.m_252907_() - 1, 18, 18, 0xFFAA66FF);
                graphics.m_280056_(EnchanterScreen.this.f_96547_, Integer.toString(current),
                        this.m_252754_() + 10, this.m_252907_() + 10, 0xFFFFFF, true);
            }
            // Inactive choices, whether busy or conflicting, are dimmed with a translucent black
            // overlay.
            if (!this.f_93623_) {
                graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + 16,
                        this.m_252907_() + 16, 0x88000000);
            }
        }
    }
}
