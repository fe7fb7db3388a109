/*
 * Runs and draws each object on a stage. Game calls updatePhysics on every object each frame,
 * which dispatches on type: the player reads keys, chooses actions, moves and damages enemies its
 * attack area overlaps; enemies wake near the player, chase, attack when close, and are removed by
 * defeat once their dying action ends. Items, the goal, camera zones and the arena spawner each
 * test the player or spawn enemies. Bodies move through move, which applies gravity and resolves
 * walls, floors and ceilings on a grid of 20-pixel cells. Stage-wide state lives in static fields
 * that resetStatics clears, and updateAndRender draws an object before ticking its animation.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every object on a stage: the player (type 0), enemies and bosses, pick-up items, the stage goal,
 * camera zones, the arena spawner, the hub's map nodes, and the menu sprites Game drives itself.
 * Positions are world pixels of the feet (horizontal centre, bottom edge); the collision map is
 * read through Game.getTile, where 0 is free, 1 a platform that holds feet from above and any
 * other value solid.
 */
final class Creature implements Actor {
    // Drawing target, kept by Game on its screen graphics, and the back buffer of the wave effect.
    static Graphics graphics;
    static Graphics screen;
    // Character the player plays (0..2); it picks the player's action set.
    static int characterIndex;
    // Arena: wave number, enemies sent this wave, wave size, most spawned alive at once, spawned
    // enemies alive per type, and whether the wave-clear sound has played.
    static int levelIndex;
    static int spawnedCount;
    static int spawnLimit;
    static int maxCount;
    /**
     * Indexed by creature type; null after resetStatics, and the next updateSpawner makes it
     * again, sized like animTable.
     */
    static int[] spawnCounts;
    static boolean waveCleared;
    // Debug counters Game prints: objects updated this frame and, with debugFlag, enemies chasing.
    static int entityCount;
    static int alertCount;
    static boolean debugFlag;
    // Second target the camera frames with the player, and the boss the player is fighting.
    static Creature secondTarget;
    /**
     * engagedBoss is set when a boss starts chasing and cleared by release when that boss goes.
     */
    static Creature engagedBoss;
    // The creature configureSpawn made last.
    static Creature lastSpawned;
    // Cheat: enemies and items stand still.
    static boolean freezeCheat;
    // The player ignores keys (dead).
    static boolean freezeInput;
    static boolean downHeld;
    // An attack has connected this frame, so its sound plays once.
    static boolean hitSoundPlayed;
    // Flash the left / right HUD item slot for one frame after a pick-up.
    static boolean leftSlotFlash;
    static boolean rightSlotFlash;
    // The player is dead; the stage behind the objects goes black.
    static boolean playerDead;
    static long effectStartTime;
    static int lastKey;
    // Per stage: [0] enemies defeated, [1] items picked up.
    static int[] counters = new int[8];
    static int[] defeatFlags = new int[4];
    // Boss health when Game's table has no entry for the type, by Game.combo.
    static int[] fallbackBossHealth = { 1000 };
    // Sprite slot in /2 of each type, -1 for none.
    static int[] animTable = new int[60];

    static {
        // Every type from 0 to 59 gets a slot by kind: bosses 5, other enemies 4, the rest none;
        // for example type 21 is a boss and gets 5. The three lines after override the player,
        // items and type 19.
        for (int t = 0; t < 60; t++) {
            animTable[t] = isBoss(t) ? 5 : isEnemy(t) ? 4 : -1;
        }
        animTable[0] = 0;
        animTable[1] = 1;
        animTable[19] = 2;
    }

    // First action and victory pose of each character's action set.
    private static final int[] BASES = { 0, 27, 52 };
    /**
     * Each victory pose is the last action of its set, one below the next set's first: 26 before
     * 27, 51 before 52.
     */
    private static final int[] VICTORY = { 26, 51, 75 };
    // Boxes { x, y, w, h } from the feet of the player and the goal (Actor holds the others).
    private static final int[] PLAYER_RECT = { -12, -40, 24, 40 };
    private static final int[] GOAL_RECT = { -20, -60, 40, 60 };
    private static final int[] NO_RECT = { 0, 0, 0, 0 };

    int posX;
    int posY;
    // Screen position of the feet at the last draw.
    int x;
    int y;
    // posX after the last physics step.
    int xFixed;
    int velX;
    int velY;
    int dir;
    boolean facingLeft;
    // Current action of the animation.
    int state;
    int type;
    int flags;
    boolean alive = true;
    Animation animation;
    // Numbers shown over the creature (0 = empty slot) and the frames each has been shown.
    int[] popupValues = new int[5];
    int[] popupFrames = new int[5];
    // Record of the action shown, and ticks spent on it.
    int frameIndex;
    /**
     * Ticks the current record has been shown; advanceFrame moves on when it reaches the record's
     * duration.
     */
    private int frameTick;
    // Player: first action of its set. Camera zone: Game's focus mode.
    int actionId;
    // Parameter of items (kind), goals (script slot) and spawners (enemy type).
    int typeParam = -1;
    // Area the creature's attack reaches (camera zone: its rectangle), null when not attacking.
    int[] attackBounds;
    /**
     * Reused every frame; while attacking attackBounds points at this same array, so a held
     * reference changes with the next computeHitBox.
     */
    private int[] hitArea = new int[4];
    // Id scripts find the creature by.
    int objectId;
    // Camera zone rectangle.
    int[] bounds;
    // Body box in world pixels.
    int[] bodyBox = new int[4];
    // Ground y last stood on, and x of the last column probed for a wall.
    int anchorY;
    int checkX;
    // Most health (0 = by type) and health left.
    int fullHealth;
    int healthLeft;
    int fireMode = -1;
    // Frames left in which the creature cannot be hurt.
    int invulnTimer;
    // Hub map node: the x that Game's node tables read.
    int nodeX;
    // Save record slot (Game's).
    int saveSlot;
    // Enemies: 0 idle, 1 chasing the player. Saved with the object.
    int alertLevel;
    // Screens between the creature and the view (0 = visible).
    int distanceScore;
    Creature linked;
    Creature attached;
    Creature carried;
    /**
     * Frame counter with one use per kind: the player's delay after dying or posing, an enemy's
     * rest after an attack, a spawner's gap between spawns.
     */
    private int timer;
    /**
     * Set only on creatures a spawner made, so defeat gives their place back in spawnCounts.
     */
    private boolean spawned;

    Creature() {
    }

    // args: type, x, y, id, flags, param (and the zone rectangle for camera zones).
    Creature(short[] args) {
        type = args[0];
        posX = args[1];
        posY = args[2];
        objectId = args[3];
        flags = args[4];
        facingLeft = (flags & 1) != 0;
        // A type beyond the table gets no animation: draw and advanceFrame then do nothing and
        // isAnimDone always answers true.
        if (type < animTable.length && animTable[type] != -1) {
            animation = Game.sprites[animTable[type]];
        }
        if (isEnemy(type)) {
            fullHealth = args[5];
            // A health of 0 or less in the data means the type's own: type 8 with 0 starts at
            // 1250.
            healthLeft = fullHealth > 0 ? fullHealth : maxHealth();
        } else if (type == 3) {
            actionId = args[5];
            // The zone's rectangle also serves as its attackBounds, and computeHitBox returns
            // early for type 3 so it is never cleared.
            bounds = new int[] { args[6], args[7], args[8], args[9] };
            attackBounds = bounds;
            flags |= 0x10;
        } else if (type == 19) {
            // Type 19 takes its starting action from the parameter, as an item takes the action
            // numbered by its kind below.
            setAnim(args[5]);
        } else if (type == 0) {
            // A stage, and a retry of it, starts the player at full health.
            Game.hp = Game.maxHp;
        } else {
            typeParam = args[5];
            if (type == 1) {
                setAnim(typeParam);
            } else if (type == 4) {
                flags |= 0x10;
            }
        }
        xFixed = posX;
        computeHitBox();
    }

    static boolean isBoss(int t) {
        return t >= 7 && t <= 13 || t == 16 || t == 21 || t == 22;
    }

    static boolean isEnemy(int t) {
        return isBoss(t) || t >= 20 && t <= 30 || t == 36 || t == 44;
    }

    // The boss bar's maximums (Game.drawBossBar); plain enemies have 100.
    private int maxHealth() {
        // Bosses share maximums in groups: the two kinds 9 and 10 and the kinds 21 and 22 all get
        // 900, and 11, 12 and 16 all get 7000.
        switch (type) {
            case 7:
                return 3000;
            case 8:
                return 1250;
            case 9:
            case 10:
            case 21:
            case 22:
                return 900;
            case 11:
            case 12:
            case 16:
                return 7000;
            case 13:
                return 4000;
        }
        return isBoss(type) ? fallbackBossHealth[Game.combo] : 100;
    }

    static void resetStatics() {
        // Only stage state is cleared; characterIndex, levelIndex, spawnLimit, maxCount, counters,
        // freezeCheat and debugFlag keep their values.
        secondTarget = null;
        engagedBoss = null;
        lastSpawned = null;
        entityCount = 0;
        alertCount = 0;
        spawnedCount = 0;
        spawnCounts = null;
        waveCleared = false;
        freezeInput = false;
        downHeld = false;
        hitSoundPlayed = false;
        leftSlotFlash = false;
        rightSlotFlash = false;
        playerDead = false;
    }

    static boolean isPlayerDead() {
        return playerDead;
    }

    // Starts action a unless it is already playing.
    void setAnim(int a) {
        // Unlike startAction this keeps a running walk or fall cycle going instead of restarting
        // it every frame.
        if (a != state) {
            startAction(a);
        }
    }

    private void startAction(int a) {
        state = a;
        frameIndex = 0;
        frameTick = 0;
    }

    private int duration() {
        // The fourth short of the current action record is how many ticks it stays.
        return animation.frameData[(animation.actionFrameStarts[state] + frameIndex) * 4 + 3];
    }

    // One tick of the animation: loops, except that dead creatures keep their last frame.
    void advanceFrame() {
        if (animation == null) {
            return;
        }
        int count = animation.actionFrameCounts[state] & 255;
        // Guards against a frameIndex left over from a longer action after the state changed.
        if (frameIndex >= count) {
            frameIndex = 0;
        }
        // A record of duration 3 stays through two calls that only count and moves on at the
        // third.
        if (++frameTick < duration()) {
            return;
        }
        frameTick = 0;
        if (frameIndex < count - 1) {
            frameIndex++;
        } else if (alive) {
            frameIndex = 0;
        }
    }

    // True once the last record of the action has been shown for its whole duration.
    boolean isAnimDone() {
        if (animation == null) {
            return true;
        }
        int count = animation.actionFrameCounts[state] & 255;
        // True on the tick before the action would wrap: with 4 records and a last duration of 5,
        // once frameIndex is 3 and frameTick is 4.
        return frameIndex >= count - 1 && frameTick + 1 >= duration();
    }

    // Draws the creature with the view's top-left corner at (viewX, viewY); blinks while it
    // cannot be hurt.
    void draw(int viewX, int viewY) {
        x = posX - viewX;
        y = posY - viewY;
        // Bit 1 of the timer hides the creature for two frames out of every four, making it blink.
        if (animation == null || (invulnTimer & 2) != 0) {
            return;
        }
        if (frameIndex >= (animation.actionFrameCounts[state] & 255)) {
            frameIndex = 0;
        }
        animation.drawAnimFrame(graphics, state, frameIndex, x, y, facingLeft ? 1 : 0, 0, 0);
    }

    void updateAndRender() {
        // Draw comes first, so the frame shown is the one current before this tick's advance.
        draw(Game.cameraPosX, Game.cameraY);
        advanceFrame();
    }

    // Draws text id of string table 0 on the screen with its top centre at (tx, ty).
    void showTextAt(int id, int tx, int ty) {
        Game.drawColoredText(graphics, 0xffffff, Game.getString(0, id), tx, ty, Graphics.TOP | Graphics.HCENTER);
    }

    private int[] rect() {
        if (type == 0) {
            return PLAYER_RECT;
        } else if (isBoss(type)) {
            return ENEMY_RECTS[1];
        } else if (isEnemy(type)) {
            return ENEMY_RECTS[0];
        } else if (type == 1) {
            return ITEM_RECTS[0];
        } else if (type == 2) {
            return GOAL_RECT;
        }
        return NO_RECT;
    }

    private boolean attacking() {
        if (type == 0) {
            // A player attacks in action base + 4 on the ground and base + 5 in the air; actionId
            // holds base, refreshed each updatePlayer.
            return state == actionId + 4 || state == actionId + 5;
        }
        return isEnemy(type) && state == 2;
    }

    // Body box, and the attack area in front of it while attacking.
    void computeHitBox() {
        int[] r = rect();
        bodyBox[0] = posX + r[0];
        bodyBox[1] = posY + r[1];
        bodyBox[2] = bodyBox[0] + r[2];
        bodyBox[3] = bodyBox[1] + r[3];
        if (type == 3) {
            return;
        }
        if (attacking()) {
            // The reach is the body width plus 16 in front: a player facing right with a body from
            // x 88 to 112 hits from 112 to 152.
            int reach = r[2] + 16;
            hitArea[0] = facingLeft ? bodyBox[0] - reach : bodyBox[2];
            hitArea[1] = bodyBox[1];
            hitArea[2] = hitArea[0] + reach;
            hitArea[3] = bodyBox[3];
            attackBounds = hitArea;
        } else {
            attackBounds = null;
        }
    }

    // Updates the box and the distance to the view; true when the creature is in view.
    boolean isInView() {
        computeHitBox();
        int dx = 0;
        int dy = 0;
        // The view is 240 wide and 320 high from Game.cameraPosX and Game.cameraY.
        if (bodyBox[2] < Game.cameraPosX) {
            dx = Game.cameraPosX - bodyBox[2];
        } else if (bodyBox[0] > Game.cameraPosX + 240) {
            dx = bodyBox[0] - Game.cameraPosX - 240;
        }
        if (bodyBox[3] < Game.cameraY) {
            dy = Game.cameraY - bodyBox[3];
        } else if (bodyBox[1] > Game.cameraY + 320) {
            dy = bodyBox[1] - Game.cameraY - 320;
        }
        // Distance is counted in whole screens, rounded up: 1 to 240 pixels off to the side gives
        // 1, 241 gives 2.
        distanceScore = Math.max((dx + 239) / 240, (dy + 319) / 320);
        return distanceScore == 0;
    }

    void updatePhysics() {
        // Counting starts over whenever the player is updated, so the counts cover the player and
        // the objects updated after it.
        if (this == Game.playerObject) {
            entityCount = 0;
            alertCount = 0;
        }
        entityCount++;
        if (type == 0) {
            updatePlayer();
        } else if (isEnemy(type)) {
            updateEnemy();
        } else if (type == 1) {
            if (!freezeCheat) {
                move();
            }
            Creature p = Game.playerObject;
            if (p.type == 0 && p.alive && overlaps(bodyBox, p.bodyBox)) {
                // Kind 6 gives Game.randomRange(10, 99) gold, kind 7 heals 100, any other kind
                // adds one.
                p.applyEffect((short) typeParam, (short) (typeParam == 6 ? Game.randomRange(10, 99) : typeParam == 7 ? 100 : 1));
                counters[1]++;
                Game.removeObject(this);
            }
        } else if (type == 2) {
            computeHitBox();
            Creature p = Game.playerObject;
            // Only the player's feet point has to be inside the goal's box; a body overlap is not
            // enough.
            if (p.type == 0 && p.posX >= bodyBox[0] && p.posX <= bodyBox[2] && p.posY >= bodyBox[1] && p.posY <= bodyBox[3]) {
                Game.enableSlot(typeParam);
                Game.removeObject(this);
            }
        } else if (type == 3) {
            updateZone();
        } else if (type == 4) {
            updateSpawner();
        }
    }

    private void updatePlayer() {
        int ci = characterIndex > 2 ? 0 : characterIndex;
        int base = BASES[ci];
        actionId = base;
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        boolean onGround = onGround();
        if (!alive) {
            velX = 0;
            move();
            // The death screen comes 30 frames after the dying action has ended.
            if (isAnimDone() && ++timer == 30) {
                Game.changeState(13);
            }
            return;
        }
        // Game itself puts the player into its victory pose when a mission's goal is met; a
        // second later the stage ends as it does at its goal.
        if (state == VICTORY[ci]) {
            velX = 0;
            move();
            if (++timer == 12) {
                Game.handleEvent(3, 0, 0, 2);
            }
            return;
        }
        // While the hurt action runs the player cannot steer and keeps the knockback velocity
        // hurtPlayer gave.
        boolean hurt = state == base + 6 && !isAnimDone();
        boolean attack = attacking() && !isAnimDone();
        downHeld = Game.isKeyDown(0x8100);
        if (!hurt && !freezeInput) {
            // A new attack starts only when none is running, on the ground as base + 4 and in the
            // air as base + 5.
            if (!attack && Game.isHeld(0x10020)) {
                startAction(onGround ? base + 4 : base + 5);
                attack = true;
            }
            dir = 0;
            if (Game.isKeyDown(0x1010)) {
                dir = -1;
            } else if (Game.isKeyDown(0x2040)) {
                dir = 1;
            }
            // A ground attack roots the player; in the air it keeps its course.
            if (attack && state == base + 4) {
                dir = 0;
            }
            if (dir != 0 && !attack) {
                facingLeft = dir < 0;
            }
            velX = dir * 4;
            if (onGround && !attack && Game.isHeld(0x4004)) {
                // Gravity adds 1 per frame before each step, so this jump rises 12 + 11 + ... + 1
                // = 78 pixels.
                velY = -13;
                onGround = false;
            }
            // Letting go of jump early makes a lower jump.
            if (velY < 0 && Game.wasReleased(0x4004)) {
                // Halving on release: a velY of -8 becomes -4 and the jump peaks sooner.
                velY /= 2;
            }
        } else if (!hurt) {
            velX = 0;
        }
        // Locomotion actions: base + 2 rising, base + 3 falling, base + 1 walking, base standing.
        if (!hurt && !attack) {
            if (!onGround) {
                setAnim(velY < 0 ? base + 2 : base + 3);
            } else {
                setAnim(velX != 0 ? base + 1 : base);
            }
        }
        move();
        if (attack && attackBounds != null) {
            // Damage is strength plus a random extra: with strength 20, Game.randomRange(0, 11) is
            // added.
            int damage = Game.strength + Game.randomRange(0, Game.strength / 2 + 1);
            for (int i = 0; i < Game.objectCount; i++) {
                Creature c = Game.objectPool[i];
                // Skipping enemies with invulnTimer set means one attack hits each enemy once per
                // 12 frames.
                if (c != null && isEnemy(c.type) && c.alive && c.invulnTimer == 0 && overlaps(attackBounds, c.bodyBox)) {
                    c.hurtEnemy(damage, posX);
                }
            }
        }
    }

    private void hurtPlayer(int damage, int fromX) {
        if (invulnTimer > 0 || !alive) {
            return;
        }
        // Defence takes off a quarter of its value, down to at least 5: 20 damage against defence
        // 40 gives 10, against 80 gives 5.
        damage -= Game.defense / 4;
        if (damage < 5) {
            damage = 5;
        }
        Game.hp -= damage;
        addNumber(damage);
        Game.playSound(1, 11, 1);
        if (Game.hp <= 0) {
            Game.hp = 0;
            alive = false;
            playerDead = true;
            freezeInput = true;
            timer = 0;
            startAction(actionId + 7);
        } else {
            startAction(actionId + 6);
            // 40 frames of blinking safety, and the player is knocked away from the attacker's x
            // and slightly up.
            invulnTimer = 40;
            velX = fromX < posX ? 4 : -4;
            velY = -5;
        }
    }

    private void hurtEnemy(int damage, int fromX) {
        healthLeft -= damage;
        addNumber(damage);
        invulnTimer = 12;
        alertLevel = 1;
        Game.comboHits++;
        Game.lastComboHitTime = Game.clockTicks;
        Game.hitFlash = 1;
        if (!hitSoundPlayed) {
            Game.playSound(1, 10, 1);
            hitSoundPlayed = true;
        }
        if (healthLeft <= 0) {
            alive = false;
            // Type 20 has its dying action at 5, other enemies at 4; bosses hurt but alive keep
            // their current action.
            startAction(type == 20 ? 5 : 4);
        } else if (!isBoss(type)) {
            startAction(3);
            velX = fromX < posX ? 3 : -3;
        }
    }

    private void updateEnemy() {
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        // A dead enemy keeps falling until its dying action ends; only then does defeat count and
        // remove it.
        if (!alive || healthLeft <= 0) {
            alive = false;
            velX = 0;
            move();
            if (isAnimDone()) {
                defeat();
            }
            return;
        }
        if (freezeCheat) {
            return;
        }
        Creature p = Game.playerObject;
        int dx = p.posX - posX;
        int dy = p.posY - posY;
        // An enemy wakes when the live player is within 160 pixels across and 100 up or down, and
        // stays awake.
        if (alertLevel == 0 && p.type == 0 && p.alive && Math.abs(dx) < 160 && Math.abs(dy) < 100) {
            alertLevel = 1;
        }
        if (state == 3 && !isAnimDone()) {
            // knocked back
        } else if (alertLevel == 0 || !p.alive) {
            velX = 0;
            setAnim(0);
        } else {
            if (debugFlag) {
                alertCount++;
            }
            if (isBoss(type)) {
                Game.bossActor = this;
                engagedBoss = this;
                secondTarget = this;
            }
            // Enemies attack from their body width plus 10: 40 for a plain enemy, 70 for a boss.
            int reach = rect()[2] + 10;
            if (state == 2) {
                velX = 0;
                // Damage lands only when the attack action ends, tested against the attack area at
                // that moment; then the enemy rests 30 frames.
                if (isAnimDone()) {
                    if (attackBounds != null && overlaps(attackBounds, p.bodyBox)) {
                        p.hurtPlayer(isBoss(type) ? 40 : 20, posX);
                    }
                    timer = 30;
                    startAction(0);
                }
            } else if (timer > 0) {
                timer--;
                velX = 0;
                setAnim(0);
            } else if (Math.abs(dx) < reach && Math.abs(dy) < 40) {
                facingLeft = dx < 0;
                velX = 0;
                startAction(2);
            } else {
                dir = dx < 0 ? -1 : 1;
                facingLeft = dir < 0;
                // Bosses walk at 1 pixel per frame, other enemies at 2.
                velX = dir * (isBoss(type) ? 1 : 2);
                setAnim(1);
            }
        }
        move();
    }

    private void defeat() {
        counters[0]++;
        // Defeated enemies pay the coins that the shops and the training screen spend, and count
        // towards a mission's goal.
        Game.coins += isBoss(type) ? 100 : 10;
        Game.eventStep++;
        if (spawned) {
            spawnCounts[type]--;
        }
        Game.removeObject(this);
    }

    private void updateZone() {
        Creature p = Game.playerObject;
        // The edges differ: x counts from the left edge and stops before the right, y starts below
        // the top and includes the bottom.
        boolean inside = p.posX >= bounds[0] && p.posX < bounds[2] && p.posY > bounds[1] && p.posY <= bounds[3];
        // Only one zone holds the focus: a zone takes it only when no one holds it and gives it
        // back only if it is the holder.
        if (inside && Game.focusActor == null) {
            Game.setFocus(this);
        } else if (!inside && Game.focusActor == this) {
            Game.releaseFocus();
        }
    }

    private void updateSpawner() {
        if (spawnCounts == null) {
            spawnCounts = new int[animTable.length];
        }
        int t = typeParam;
        if (spawnedCount < spawnLimit) {
            // A spawn comes at most every 40 frames and only while fewer than maxCount of that
            // type are alive, so a wave of 5 takes at least 200 frames.
            if (++timer >= 40 && spawnCounts[t] < maxCount) {
                timer = 0;
                // Spawns alternate 60 pixels left and right of the spawner.
                configureSpawn((spawnedCount & 1) == 0 ? -60 : 60, (short) t, 0, 0);
                lastSpawned.spawned = true;
                spawnCounts[t]++;
                spawnedCount++;
                Game.addObject(lastSpawned);
                lastSpawned = null;
            }
        } else if (spawnCounts[t] == 0 && !waveCleared) {
            waveCleared = true;
            Game.playSound(1, 13, 1);
            Game.changeState(44);
        }
    }

    // Makes a creature of type t at (posX + dx, posY + dy) with param (the health of an enemy)
    // and leaves it in lastSpawned.
    void configureSpawn(int dx, short t, int dy, int param) {
        // Ten arguments so the constructor finds indexes 6..9 as well; id and flags are 0, so the
        // new creature faces right.
        lastSpawned = new Creature(new short[] { t, (short) (posX + dx), (short) (posY + dy), 0, 0, (short) param, 0, 0, 0, 0 });
    }

    // Gives the player what an item of that kind holds: kinds 0..5 are stock items, 6 gold and
    // 7 health.
    void applyEffect(short kind, short amount) {
        if (kind >= 0 && kind < 6) {
            // Kinds 0..2 flash the left HUD slot, kinds 3..5 the right one.
            Game.itemCounts[kind] += amount;
            if (kind < 3) {
                leftSlotFlash = true;
            } else {
                rightSlotFlash = true;
            }
        } else if (kind == 6) {
            Game.gold += amount;
        } else {
            Game.hp += amount;
            if (Game.hp > Game.maxHp) {
                Game.hp = Game.maxHp;
            }
        }
        addNumber(300);
        Game.playSound(1, 12, 1);
    }

    private void addNumber(int value) {
        for (int i = 0; i < 5; i++) {
            if (popupValues[i] == 0) {
                // Values above 999 show as 999; with all five slots in use the number is not
                // shown.
                popupValues[i] = value > 999 ? 999 : value;
                popupFrames[i] = 0;
                return;
            }
        }
    }

    void release() {
        releaseLinked();
        // Removed creatures must not stay as the boss Game or this class points to.
        if (engagedBoss == this) {
            engagedBoss = null;
        }
        if (Game.bossActor == this) {
            Game.bossActor = null;
        }
        animation = null;
    }

    // Drops what is tied to this creature: the camera's second target and its linked objects.
    void releaseLinked() {
        if (secondTarget == this) {
            secondTarget = null;
        }
        linked = null;
        attached = null;
        carried = null;
    }

    private static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    private static int cell(int p) {
        // Java division rounds towards zero, so negatives are shifted first to round down: -1 and
        // -20 give cell -1, -21 gives -2.
        return (p < 0 ? p - 19 : p) / 20;
    }

    // Whether the cell at (px, py) stops a creature whose feet come from fromY: cells of value 1
    // are platforms that only hold feet coming from their top or above, any other nonzero value
    // is solid. Walls and ceilings pass Integer.MAX_VALUE, so platforms never stop them.
    private static boolean stops(int px, int py, int fromY) {
        int v = Game.getTile(cell(px), cell(py));
        // A platform cell with top 200 stops feet coming from 195 down onto 203, but not feet
        // coming from 205.
        return v != 0 && (v != 1 || fromY <= cell(py) * 20);
    }

    // Any stopping cell on the row py between left and right, or on the column px between top
    // and bottom.
    private static boolean stopsRow(int left, int right, int py, int fromY) {
        // Steps of one cell, always ending on the exact right edge so narrow boxes test both ends:
        // 85 to 108 tests 85, 105 and 108.
        for (int px = left; ; px += 20) {
            if (px >= right) {
                return stops(right, py, fromY);
            }
            if (stops(px, py, fromY)) {
                return true;
            }
        }
    }

    private static boolean stopsColumn(int px, int top, int bottom) {
        for (int py = top; ; py += 20) {
            if (py >= bottom) {
                return stops(px, bottom, Integer.MAX_VALUE);
            }
            if (stops(px, py, Integer.MAX_VALUE)) {
                return true;
            }
        }
    }

    private boolean onGround() {
        int[] r = rect();
        // Landing puts the feet on a cell's top edge, so probing the row at the feet themselves
        // reads the cell they stand on: feet at 200 read cell 10.
        return velY >= 0 && stopsRow(posX + r[0], posX + r[0] + r[2] - 1, posY, posY);
    }

    // Gravity, then velocity against the collision map: walls stop the creature, floors catch
    // its feet on the top of their cells and ceilings stop a jump.
    private void move() {
        int[] r = rect();
        // Fall speed grows by 1 per frame up to 12.
        if (velY < 12) {
            velY++;
        }
        if (velX != 0) {
            int nx = posX + velX;
            checkX = velX > 0 ? nx + r[0] + r[2] - 1 : nx + r[0];
            // The column is probed from the head to one pixel above the feet, so the floor cell is
            // not taken for a wall.
            if (stopsColumn(checkX, posY + r[1], posY - 1)) {
                // The creature is pushed back against the wall cell: the player moving right with
                // checkX 205 (cell 10) stops at posX 188, its right edge on pixel 199.
                nx = velX > 0 ? cell(checkX) * 20 - r[0] - r[2] : (cell(checkX) + 1) * 20 - r[0];
                velX = 0;
            }
            posX = nx;
        }
        int ny = posY + velY;
        int left = posX + r[0];
        int right = left + r[2] - 1;
        if (velY > 0 && stopsRow(left, right, ny, posY)) {
            // Feet snap to the top of the landing cell, which onGround relies on.
            posY = cell(ny) * 20;
            anchorY = posY;
            velY = 0;
        } else if (velY < 0 && stopsRow(left, right, ny + r[1], Integer.MAX_VALUE)) {
            // A jump into a ceiling puts the head on the bottom edge of the blocking cell.
            posY = (cell(ny + r[1]) + 1) * 20 - r[1];
            velY = 0;
        } else {
            posY = ny;
        }
        xFixed = posX;
        computeHitBox();
    }
}
