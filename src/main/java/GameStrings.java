/**
 * Holds the game's fixed player-facing text as public static final fields of one final class with
 * no methods. Single String values cover menu and prompt labels, and String arrays cover stats,
 * long help and story text, dialogue, items, skills, messages, hints, places and quests. Readers
 * pick array entries by position, so an entry's index is its identity. Several arrays only make
 * sense when read side by side at the same index or at a fixed offset. The final keyword fixes
 * which array each field refers to, not the elements inside it.
 */
public final class GameStrings {
    // ---- Miscellaneous UI ----
    public static final String soundOption = "Sound";
    /**
     * Each field in this group is a compile-time constant, because it is a static final String set
     * from a literal. Java copies the value into every class that reads it, so after a text change
     * those classes need recompiling too, or they keep showing the old text.
     */
    public static final String quitGamePrompt = "Quit Game?";
    public static final String musicOption = "Music";
    public static final String volumeOption = "Volumn";
    public static final String enableSoundsPrompt = "Enable Sounds?";
    public static final String loadingText = "Loading...";
    public static final String exitPrompt = "Exit?";
    public static final String yesLabel = "Yes";
    public static final String noLabel = "No";
    /**
     * aboutText writes this name again as its own upper-case literal instead of using this field,
     * so a change here does not reach the about text; both must be edited to keep them in step.
     */
    public static final String publisherName = "Example Studio";
    public static final String pauseLabel = "PAUSE";
    /**
     * aboutText also spells out this same version text as a separate literal, so bumping the
     * version means editing both places; otherwise the about text and this field disagree.
     */
    public static final String versionString = "v1.0.2";
    public static final String endingText = "~ The End ~";
    public static final String talkLabel = "TALK";
    public static final String rewardLabel = "Reward";
    /**
     * helpTexts index 7 explains this label and the next to the player: with Reward One only one
     * of the listed rewards may be picked, while Reward All grants every listed reward.
     */
    public static final String rewardOneLabel = "Reward One";
    public static final String rewardAllLabel = "Reward All";
    public static final String completedLabel = "Completed";

    // ---- UI Labels ----
    public static final String[] statNames = {"STR", "VIT", "INT", "AGI", "HP", "MP"};
    /**
     * These four combat values are tied to statNames by helpTexts index 0, which abbreviates them
     * as ATT, DEF, HIT and CRT and states the links; for example, STR affects ATT and AGI affects
     * both HIT and CRT. The index order here is Attack 0, Defence 1, Hit 2, Critical 3.
     */
    public static final String[] combatStatNames = {"Attack", "Defence", "Hit", "Critical"};
    /**
     * Indices 0 and 1 name the two playable characters, and index 2, "Both", stands for the pair
     * together. hintTexts, messageTexts and dialogueLines write the same names as their own
     * literals, so a rename here leaves those texts unchanged.
     */
    public static final String[] characterNames = {"Heidel", "Keya", "Both"};
    /**
     * Five slot names in the order Weapon 0, Head 1, Body 2, Limb 3, Trinket 4. Inserting a slot
     * in the middle shifts the index of each later slot for every reader.
     */
    public static final String[] equipSlotNames = {"Weapon", "Head", "Body", "Limb", "Trinket"};

    // ---- Long Form Text ----
    public static final String introductionText =
    	"[INTRODUCTION]/n " +
    	"Infamous throughout the pirate world, Blackbeard " +
    	"was the most revered and feared pirate of the seven seas, " +
    	"stealing treasure from any ship that would cross his path. " +
    	"Legend has it his loot was never found. " +
    	"Pirates looking for fame and fortune now travel far and wide " +
    	"in search of the famous buried treasure of Blackbeard./n/n" +
    	"[CONTROL]/n" +
    	"Left Softkey-Menu/Skip Dialogue/n" +
    	"Right Softkey-Cancel/n" +
    	"Fire key-Attack/Select/n" +
    	"Directional key-Move/n" +
    	"1-Use item/n" +
    	"3-Use Skill/n" +
    	"5-Attack/Select/n" +
    	"7-Switch Skill/n" +
    	"9-Switch Character/n" +
    	"2/4/6/8-Move";
    /**
     * This text is built from literals joined with +, so the whole thing is still one compile-time
     * constant. Java reads /n as two ordinary characters, a slash and an n, not as a line break;
     * any line breaking has to come from whatever draws the string and looks for that marker. The
     * text ends with two such markers, /n/n.
     */
    public static final String aboutText = "[ABOUT]/n" +
    		"/n" +
    		"Blackbeard Treasure/n" +
    		"/n" +
    		"v1.0.2/n" +
    		"/n" +
    		"[SUPPORT]/n" +
    		"/n" +
    		"[EXAMPLE STUDIO]/n" +
    		"/n" +
    		"www.studio.example/n" +
    		"support@studio.example/n/n";

    /**
     * Three paragraphs, indices 0 to 2, each written over two or three source lines joined with +.
     * The join adds no space of its own, so every piece except the last ends with a space to keep
     * words apart; dropping that space would fuse two words.
     */
    public static final String[] storyLines = {
    	"When Blackbeard died, the secret of his treasure died, too. " +
    	"Many question whether he ever had one.",
    	"But this has not stopped countless pirates from across the world " +
    	"from setting sail in search of the fabled treasure to claim the " +
    	"bounty and fame for their own.",
    	"Heidel dreams of finding the lost treasure and on his journey finds " +
    	"himself chasing a wholly different treasure with a unique ally. " +
    	"His adventure begins.."
    };

    /**
     * Entries are chosen by index. Several long speeches are split across lines with +, and each
     * of those still counts as one element. Adding or removing a comma changes which line every
     * later index refers to.
     */
    public static final String[] dialogueLines = {
    	"Woohoo, I've found the legendary treasure! And it's all mine. I'm the richest pirate in the world!",
    	"Avast sprog! How in the old salty sea dare ye enter me cabin!",
    	"You are no match for me, Ghost! You must be the spirit of the devil pirate Blackbeard!",
    	"Arrr, unfortunately fer ye I'm still breathin' which be somethin' ye won't be doin'in a moment!",
    	"I should not be underestimated Blackbeard!",
    	"I won't give up that easily!  The treasure is mine!",
    	"Ye will never win! Ye got no beard! Come back and find me when ye got more than just stubble on ye face!",
    	"Ah!!!!!",
    	"It was just a dream! I was so close to Blackbeard's treasure! " +
    	"Maybe the dream will bring me some luck in my search for his cursed booty.",
    	"Wow! What a huge ship! It must have 20 cannons on deck?",
    	"The Juggernaut can sink even the mightiest vessel that tries to run from us!",
    	"Is that there a firedrake ball ye be wearin'?",
    	"My father gave it to me.  How did you know it was a firedrake ball?",
    	"I be a barnacle-covered pirate, I be knowin' a lot about treasure, and a bottle of grog! Interested in a little secret?",
    	"What kind of secret?",
   		"The secret to Blackbeard's treasure.",
    	"Blackbeard's treasure? He never told anyone where he buried his treasure.",
    	"Sure, He be as cunning as a fox! He never told any of his whenches about the treasure. " +
    	"I's bein' one of his sailors fer years and been to many places with him. " +
    	"I could venture a guess or two for certain. The treasure must be in one o' those places. " +
    	"And if you'll go lookin I'll  be tellin' ye about it",
    	"Why don't you find it yourself?",
    	"Look at me barnacle-covered and frail body! I's too old to bear the rages of the sea.",
    	"So why me?",
    	"Ye have the instincts of a true pirate. And ye bear a firedrake ball, aye'",
    	"Haha! Then how shall we split the treasure, if it really exists?",
    	"Ye can plunder most of the loot, this soul need little to satisfy me old bones",
    	"OK, done! Where should I look for the treasure",
    	"Try yer luck in the western desert. Few scallywags like to set sail there. " +
    	"Here's a bag of gold, a ship in the harbor can take ye there.",
    	"Thanks. I'll be on my way.",
		"Hey, guys. Can you take me to the western desert?",
		"Why would we want to sail there?",
		"Maybe some gold will change your mind?",
		"Ah, now you're talking!",
		"This be Pirate Town! Everybody here be pirates! Makes this old bag of bones proud!",
        "Good fortunes to you, me son!",
        "Enjoy your trip!",
        "Gangway!",
        "See the tavern over there? You can buy items and enjoy a pint of grog there. ",
    	"The road behind me leads to a dangerous place to be.",
        "It's sunny. A good day for sailing.",
        "Pirates like drinking, gambling, and debauchery, I know I do",
        "Yo-ho-ho! Where is me grog!",
        "My brother has gone off into the forest for adventure. I haven't heard anything from him yet! Please let me know if he is okay.",
        "Go rest in the inn to save your adventure.",
        "I am studying on how to make mana potions. Do you have any samples to give?",
        "Thanks for your sample! These are some of my experimental results. Please take them.",
        "I miss Greedy island, they had the most delicious local food, now all that is left is a deserted island, destroyed by a huge tsunami a few years ago.",
        "Really? I'm sure some people have survived!",
    	"I bet there's no one left.",
    	"Wow! This is exactly the flavour I was looking for! Thanks for satisfing my appetite again. Please accept this gift.",
        "Rest and save your adventure in the inn.",
        "There be rumors that a ghost ship has been seen floating on the sea. Pity that I have never seen it.",
        "Pity? You think it's lucky to meet a Ghost ship?",
        "Ye canna reckon! A real pirate is always dreaming of coming across a Ghost ship and defeating it!",
        "Oh! Well, in that case...",
        "If ye can kill the Ghost ship captain, you will have proven yourself worthy to the seas!",
        "Well done! Lad. The future sea is yours. Hahhah!",
    	"No use",
    	"Rest in the inn?",
    	"My father always said, all business men have to be cunning. Heh heh.",
    	"Your progress has been saved.",
    	"Take a rest?",
		"Hey! What are you doing?!",
		"Good luck! Here is your stop.",
		"Goodness! They should have told me earlier they didn't know the way to the desert!.",
		"Help!",
		"Even a pirate like me should show mercy.",
		"Thanks for saving me! My name is Keya the dragon",
		"I am the pirate Heidel. How did you end up here?",
		"I'm searching for firedrake balls.",
		"Like this one? What for?",
		"Oh? You have one? There is a legend that if you find all six firedrake balls, you will be granted one wish.",
		"Well, If you help me find Blackbeard's treasure, this one will be yours.",
		"Really?  I can agree to that!",
		"Great!",
		"Do you know Rave?",
		"Rave? Why?",
		"His brother Rant is worried about him and asked me to find him.",
		"Oh, my! I am Rave. I should have told him that I'm safe. I am studying the wildlife out here and I completely forgot!",
		"Would you please take a message to him?",
		"There are far more monsters in the Woodland recently. Can you help me slay them?",
		"Thanks so much!",
		"I was attacked by the monsters in Woodland and dropped some seeds that I would like to study. " +
			"Can you help me get the seeds back from the monsters?",
		"Thanks! With these seeds we can save Woodland!",
		"There is a dangerous dragon hidden in Woodland that has mysterious power.",
		"It's low tide, we can't sail out yet.",
		"We can take you back to Pirate Town on our ship.",
		"There are many monsters hunting around Woodland lately. Please be careful.",
		"Welcome to our expedition camp.",
		"You're still alive! Thank goodness, I didn't think you could make it through those monsters!",
		"Thanks for the confidence...",
		"Finally! we've made it to the desert.",
		"Blackbeard's treasure, here we come!",
		"I can't cross over the quicksand.",
		"No problem! I can fly us over.",
		"There's nothing! Just sand everywhere...",
		"At least we were able to find a firedrake ball as a consolation prize.",
		"Look at all the skeletons around here, they must have been looking for the treasure too.",
		"We are having a problem with sandworms crawling around the camp and eating our provisions " +
			"during the night. Can you help us kill those annoying pests?",
		"Thanks so much for your help.",
		"A sandworm poisoned me! Can you find Damoss for an antidote? I'm afraid I might not last much longer...",
		"What can I do for you?",
		"Annie has been poisoned by a sandworm. Do you have an antidote you can give me?",
		"Ok, I will prepare some medicine right away!",
		"The antidote is ready. It will only be effective for three minutes, you must bring it to Annie as quickly as you can!",
		"You've saved me, Thank you!",
		"I've lost my supplies while I was fending off the sandworms. Can you help me retrieve them?",
		"Is this what you are looking for?",
		"Yes, it is!",
		"Can you give the supplies to Damoss, he needs them urgently.",
		"Thank you for bringing the supplies, Heidel! I'm relieved to know that Annie has been cured.",
		"I'm so thirsty!",
		"It's nice to have a taste of refreshing water!",
		"Please take this gift for quenching my thirst",
		"Help! Help!",
		"Thank you for saving me!",
		"Hi, I'm Damoss.",
		"Where's the loot? Just another firedrake ball.",
		"Have more patience, Hiedel, we'll find them!",
		"We should try to head back to Pirate Town. " +
			"But how are we going to make our way back? The sea is too wide for you to fly over.",
		"Don't worry, let's try our luck by the seaside.",
		"Did you find the booty?",
		"No, I've searched everywhere, but there was nothing.",
		"We did find two firedrake balls though!",
		"Bilge-sucking pox-covered landlubber's bad luck!",
		"Ah, then it must be on the Greedy Island, on the other side of the sea. " +
			"Blackbeard travelled there several times while i swabbed his deck.  " +
			"You'll be findin even fewer pirates willin to travel there. " +
			"But it may be hidden in the caves!",
		"Greedy Island? I heard ships never make it there, they get smashed on the rocks or swallowed by the whirlpools.",
		"True, but I went there wit' Blackbeard. It's a cutthroat trip! Luck fer ye, " +
			"I remember the trick.  When u come across a whirlpool, " +
			"remember to steer in the opposite direction of the whirlpool's flow or ye will be lost forver.",
		"I don't own a ship, how can I go?",
		"Some of me ol' seadogs will take ye, but ye need to give me some collateral, I have given the rest of me coin to convince them to allow ye on their ship.",
		"I have nothing to give you.",
		"How about them firedrake balls?",
		"But these firedrake balls belong to Keya.",
		"It's okay Heidel, we can get them back when we find the treasure!  Here they are, Whitebeard.",
		"Fair winds, me mateys! I will give them back when ye find the booty. And though the Juggernaut flies a Pirate's flag, be mindful of pirates!",
		"There is a shipwreck over there!",
		"And it's firing right at us! Quickly guys, get ready for a fight!",
		"The lower decks are flooding quickly, we need to make repairs!",
		"Let's anchor near the shipwreck, maybe we can scavenge something from that ship.",
		"'Tis a true pirate's life to be scavenging.",
		"It's chilly in here!",
		"Don't worry Keya, I smell treasure near!",
		"I am the bringer of death and I am hungry! Let me feast on your souls! Are you afraid? \ufffd Hahaha \ufffd",
		"No, but you will be!",
		"Stupid skeleton broke my ship, now I'll use your bones to repair it!",
		"Look! I found another firedrake balls, Heidel!",
		"No gold, though! And here I thought I was actually going to finally find something.",
		"We've finished the repairs, but if we suffer another attack, I'm not sure she will stay afloat.",
		"Let's head back to the harbour, I'm not going down with this ship until I find my treasure!",
		"Set sail back to harbour!",
		"We didn't find any treasure, except a phantom wreck. You do know where the treasure is?",
		"Oh? A ghostship?",
		"It nearly sank our ship!",
		"So what did ye find?",
		"Just another firedrake ball for Keya! And I am beginning to get impatient.",
		"Forgive this ol' seadog here! Me brain is not as sharp as it used to be. " +
			"I will pay for the repairs...Oh, I remember now! " +
			"Steer left at the second whirlpool. I can't be wrong!",
		"Sure hope so! You old fart...",
		"What?! I could not hear ye? Did you say I have a good heart?...why thank ye lad...",
		"Is this Greedy Island? It's so wonderful! ",
		"The only thing I'll find wonderful is a chest full of treasur. Where's this cave?",
		"Oh no!  There is magic here that's preventing me from flying.",
		"That's fine, Keya, just stick near me!",
		"What's going on here?",
		"Our village elder has been missing since last night.",
		"Any clues?",
		"We found a shoe at the north-end of the village.",
		"Have you seen the village elder of Greedy Village?",
		"What! You're talking to him right now!",
		"Hey! I never met you before... how did you get here anyway?",
		"Last night, I was awakened by some noise. When I opened my eyes, I saw I was being carried by a swarm of bats. " +
			"They threw me on the ground after some time, and I fainted. " +
			"When I opened my eyes again, I see you.",
		"I guess the bats didn't think your blood was fresh enough...",
		"Nonsense! I am strong enough to knock you out!",
		"Sorry! I was just kidding.",
		"Never mind. Let's head back.",
		"......",
		"Monsters are threatening the villagers. Can you help slay them for us? ",
		"You've done well, young pirate!",
		"There is a powerful evil spirit living in a cave southeast of the village. " +
			"It often comes out during the night to eat villagers. " +
			"In order to survive, we've been been supplying it with gifts and food as tribute.",
		"Why don't you kill it?",
		"A few years ago I hired some mercenaries to slay it. They now haunt it's dark caverns. " +
			"No one has dared to try after that...",
		"Sounds dangerous!",
		"Yes. I've heard the evil spirit can copy his opponent's abilities. Young man, could you help us slay it?",
		"Today you've saved our village from years of living in fear. " +
			"You will always be an honoured guest at our village!",
		"Can you take the water to my brother Sanjay? He is keeping an eye on the monsters at the southeastern cave, tell him that we miss him.",
		"This is water is very refreshing. It has given me more strength. Here! have this rare ore as a gift.",
		"Hi there! I'm Sanjay. The beasts in this cave are very dangerous. It's not safe to stay here!",
		"I want to analyze the rock formations in the cave to see if they have magical properties. " +
			"Could you help me collect some rock samples?",
		"Thanks for the sample. This is perfect!",
		"This is... the logbook of the Pirate King Blackbeard! Let's read it...",
		"How did you find it?",
		"It was my pirate's luck! What does it say?",
		"Hmm, he mentions a priceless trinket which was divided into four pieces and scattered. " +
			"If you can find them, I can decipher their meaning with the information in this book.",
		"That's all it mentions?",
		"It seems so, I guess you should try that luck of yours.",
		"Andrei! Finally! I collected all four pieces of the trinket!",
		"It seems you were destined to find the treasure. " +
			"Look, the four parts fit together like a puzzle!",
		"Thank you for saving our village elder!",
		"Only the villagers have the right to use our vessel.",
		"You've done so much for our village. " +
			"Our village elder has agreed to let you use our ship.",
		"Welcome to Greedy Village. No one has visited us for years.",
		"Someone said your village was destroyed years ago!",
		"Who said that! We are still here!",
		"I'm Andrei, an archaeologist visiting this island.",
		"Who dares to enter my domain?",
		"The treasure!  We found it!  This evil spirit is its gaurdian!  " +
			"Keya, lets take care of this monster.",
		"Hahaha\ufffd  I'm the richest man in the world!",
		"...and another firedrake ball. We have five in total now, just one more left!",
		"After we get back the other firedrake balls from the old man, I will help you find the last one.",
		"Thank you Heidel!",
		"Well done, Matey! I know ye would make it. Ye sure are a lucky seadog!",
		"Take your portion of the treasure and return the firedrake balls to Keya, I'm going to help her find the last one.",
		"Do nay worry! I know where it's hidden.",
		"Really? That's great!",
		"I am going to gather me belongings, find me in the Ol' forest.",
		"Do you have some coin to spare?",
		"Thank you kind sir!",
		"Hehe, thanks for gettin' back me treasure. But ye won't see a single gold coin!",
		"Your treasure? I was the one who found it!",
		"Believe it or not, I'm THE Blackbeard.",
		"Impossible! Many sailors witnessed his death years ago.",
		"That Blackbeard was nothin but me first mate! " +
			"However, I got badly hurt during that fight and grew too old to reclaim my crown as the Pirate King " +
			"but how can I forget me treasure?",
		"Well, you won't be getting the treasure without going through me first, old man! ",
		"That's not a problem, You see, I know the secret of firedrake balls too. " +
			"If I collect all six, I can make a wish to be young and strong again. Do you still think you can win?",
		"Pity there are only five.",
		"The only treasure I kept near was the firedrake ball I got discovered in me early years. " +
			"Once I had drummed up enough foolish landlubbers to search for my treasure I knew I could trick on of them " +
			"into collectning the balls in the search for my fabled treasure? You know the rest of the story.",
		"Oh, you gave us the wrong locations just so we would find the firedrake balls?!",
		"Ha! I have said ye are a lucky pirate but ye will be walking the plank today!",
		"You are the richest man in the world now, Heidel. What are you going to do?",
		"I think I'll continue to be a pirate.",
		"What? Don't tell me you're going to search for more treasure.",
		"I love living the life on the sea. Go wherever you want. " +
			"Robbing booty from aristocrats and helping the poor.",
		"Wow, you have a good heart, Heidel!",
		"Nah! I just hate the aristocrats.",
		"So, what about you Keya? You've found all six firedrake balls.",
		"My wish is to return to the dragon realm in the Stars!",
		"But, will I ever see you again?",
		"If you ever need me look to the North, and I will be there.",
		"Good-bye, Keya.  May you find happiness in the stars!",
		"Good-bye Hiedel, may your voyage be long and legendary.",
		"Do you have some water? I am dying of thirst.",
		"Sweet Water! Do you have more?",
		"There's a bridge to the southeast. If we travel north from it, we will hit the desert. " +
			"On the way, there should be an explorer's camp. We can rest there.",
		"Southeast? Where I was thrown off ship by those lousy pirates? I remember that bridge being broken.",
		"No problem. I can fly us over it."
    };
    /**
     * Nine entries, indices 0 to 8. Several entries separate their items with runs of spaces
     * inside one line, while index 8 uses the /n marker instead. Index 3 is an empty string that
     * keeps index 4 and later in place. The 「」 brackets in index 1 enclose the menuActions words
     * Use, Equip, ShortCut and Drop, so renaming one of those actions leaves this text out of
     * step.
     */
    public static final String[] helpTexts = {
        "[STR]: affects ATT    " +
    	"[VIT]: affects HP and DEF    " +
    	"[INT]: affects MP    " +
    	"[AGI]: affects HIT and CRT    " +
    	"[ATT]: attack power        " +
    	"[DEF]: defense    " +
    	"[HIT]: hit rate    " +
    	"[CRT]: critical rate    ",
        "「Use」use selected item    " +
        "「Equip」equip selected item    " +
    	" 「ShortCut」Hot-key potion    " +
    	"「Drop」drop the selected group of items    ",
        "The selected skill can be used in combat by pressing the 3 key.",
        "",
        "Left Softkey: cancel    " +
        "Directional Keys: select    " +
        "Fire Key: buy    ",
        "Left Softkey: cancel    " +
        "Directional Keys: select    " +
        "Fire Key: sell    ",
        "If you want to abandon a quest, select「Abandon」, you can hold up to 5 quests in your log.    ",
        "「Reward One」means you can only select one of the rewards.「Reward All」means you recieve all rewards.    ",
        "Directional Keys - move/nFire Key - talk/nLeft Softkey - menu"
    };
    /**
     * Eleven action words at fixed positions, Equip 0 through ShortCut 10. Buy and Sell sit at 4
     * and 5, and the shop help texts whose Fire Key lines read buy and sell also sit at helpTexts
     * 4 and 5.
     */
    public static final String[] menuActions = {
    	"Equip", "Use", "Drop", "Cancel", "Buy", "Sell", "Unequip", "Accept", "Done", "Abandon", "ShortCut"
    };
    /**
     * 66 names in fixed blocks. Indices 0 to 39 are eight gear kinds with five levels each, so
     * kind k at level L sits at 5*k + L - 1; Cap is kind 2, so Cap Lv3 is 5*2 + 3 - 1 = 12.
     * Indices 40 to 45 are six single pieces, 46 to 51 are healing then mana potions, and 52 to 55
     * are stat fruits. Indices 56 to 63 hold eight named goods such as Antidote and Logbook, and
     * the No Item and No Equipment placeholders come last at 64 and 65.
     */
    public static final String[] itemNames = {
        "Sword Lv1", "Sword Lv2", "Sword Lv3", "Sword Lv4", "Sword Lv5",
        "Orb Lv1", "Orb Lv2", "Orb Lv3", "Orb Lv4", "Orb Lv5",
        "Cap Lv1", "Cap Lv2", "Cap Lv3", "Cap Lv4", "Cap Lv5",
        "Hat Lv1", "Hat Lv2", "Hat Lv3", "Hat Lv4", "Hat Lv5",
        "Coat Lv1", "Coat Lv2", "Coat Lv3", "Coat Lv4", "Coat Lv5",
        "Robe Lv1", "Robe Lv2", "Robe Lv3", "Robe Lv4", "Robe Lv5",
        "Boots Lv1", "Boots Lv2", "Boots Lv3", "Boots Lv4", "Boots Lv5",
        "Wings Lv1", "Wings Lv2", "Wings Lv3", "Wings Lv4", "Wings Lv5",
        "Ruby Ring", "Diamond Ring", "Eyepatch", "Pipe", "Crystal Ball", "Cross Badge", 
        "Healing Lv1", "Healing Lv2", "Healing Lv3", "Mana Lv1", "Mana Lv2", "Mana Lv3",
        "Strength Fruit", "Vitality Fruit", "Intellect Fruit", "Agility Fruit",
        "supplies", "Antidote", "Logbook", "Ore", "Fresh Water", "Local Special",
        "Broken Ring", "Seeds", "No Item", "No Equipment"
    };
    /**
     * The first ten entries follow itemNames from index 46 in the same order, so statusLabels[i]
     * matches itemNames[46 + i] for i from 0 to 9. For example, index 0 "Recover 100 Life" pairs
     * with Healing Lv1 at 46, and index 9 "AGI+1" pairs with Agility Fruit at 55. Indices 10 to 12
     * end in a colon and a space, so a value appended straight after reads as Current HP: 120;
     * index 13 has no such ending.
     */
    public static final String[] statusLabels = {
		"Recover 100 Life", "Recover 300 Life", "Recover 500 Life",
		"Recover 100 Mana", "Recover 300 Mana", "Recover 500 Mana",
		"STR+1", "VIT+1", "INT+1", "AGI+1",
		"Current Equip: ", "Current HP: ", "Current MP: ", "Mission Items" };

    /**
     * Five monster names, Purple Slime 0 to Caterpillar 4. questObjectives names several of them
     * in a plural, lower-case form, for example "Kill 20 sandworms." at index 26, as separate text
     * that a rename here does not touch.
     */
    public static final String[] monsterNames = {
    	"Purple Slime",
    	"Red Dragon",
    	"Sandworm",
    	"Green Dragon",
    	"Caterpillar"
    };
    /**
     * Seven names, indices 0 to 6, ending with "???". skillDescriptions holds six entries, one for
     * each index from 0 to 5 here, so Dragon Flare at 3 pairs with the 20 Mana range attack text.
     */
    public static final String[] skillNames = {
    	"Blade Flurry", "Pirate's Wrath", "Blazing Sword", "Dragon Flare", "Dragon's Rage", "Rain of Inferno", "???"
    };
    /**
     * The comma after the last element is allowed by Java and adds no element, so this array has
     * six entries, not seven. Each Mana cost is written inside its string: 10, 50, 50, 20, 20 and
     * 100 for indices 0 to 5.
     */
    public static final String[] skillDescriptions = {
    	"Strong attack, consumes 10 Mana",
    	"Stuns all monsters,consumes 50 Mana",
    	"Powerful attack,consumes 50 Mana",
    	"Range attack, consumes 20 Mana",
    	"ATT doubled for 10 seconds, consumes 20 Mana",
    	"Very powerful attack, consumes 100 Mana",
    };
    /**
     * 32 messages, indices 0 to 31, counted straight across the rows, so the row breaks in the
     * source carry no meaning; "Inn" is index 22 and "Tavern" index 23 even though they sit on
     * different rows. "Gain " at 1 and "Level up to " at 8 end in a space, so appending a value
     * gives text like "Level up to 5".
     */
    public static final String[] messageTexts = {
        "Bag is full", "Gain ", "Not enough Gold", "Recovered", "Saved", "Keya joins the search",
        "Switch failed", "Not enough MP", "Level up to ", "DANGER", "Cannot equip", "Item equipped",
        "Keya is invalid", "Keya is valid", "Cannot be done!", "Quest Complete", "New skill gained!",
        "HP is very low!", "Abandon quest", "Path opened", "Unable to cross", "Quest failed", "Inn",
        "Tavern", "Can't use this ship.", "The merchant doesn't want that item.", "Limit reached",
        "Questlog full", "No skill selected", "Fell Down!", "Broken Stairs", "Path closed"
    };
    /**
     * 22 hints, indices 0 to 21. The "No use" entries at 1, 2 and 11 hold their positions so later
     * hints keep their indices. Besides /n, these strings also contain /p, another two-character
     * marker that Java leaves as plain text. Entry 15 states its price, 100G, inside the text
     * itself, and entry 12 repeats the wording of messageTexts index 20 as a separate copy.
     */
    public static final String[] hintTexts = {
    	"Npc's with '!' can assign quests to you./p Return completed quests to Npc's with '?'",
    	"No use",
    	"No use",
    	"Press 9 to switch to Keya. /nShe can fly over obstaclesand/pAttention:/n If the level gap between Heidel " +
    		"and Keya is too big, gained experience will be lost.",
    	"Press 9, Switch to Keya to fly over the water.",
    	"Press 9, Switch to Keya to fly over the quicksand.",
    	"Press confirm key, to activate the switch, Only Heidel can do this.",
    	"From the edge of the whirlpool, steer around it counter-clockwise and you will arrive at Greedy Island. " +
    		"Steer clockwise and you will find the Ghost Ship.",
    	"From the edge of the whirlpool, steer around it clockwise to move on.",
    	"From the edge of the whirlpool, steer around it counter-clockwise to move on.",
    	"It's useless to attack the spirit of the Ghost Ship Captain unless you turn off all four channelling switches.",
    	"No use",
    	"Unable to cross",
    	"Operation of Ship:/nDirection Key - move/nConfirm Key - attack/p" +
    	"The cannons will fire from both sides of the ship/n You can only attack again when the yellow bar has been recharged.",
    	"It will overwrite any previously saved games. Do you want to save?",
		"Take a rest? (100G)",
		"Are you sure you want to abandon this quest?",
    	"Are you sure you want to drop the item?",
    	"Attention:/nThe level gap between Heidel and Keya is too great, " +
    		"less experience will be gained by the higher level character.",
    	"Warning:/nThe level gap between Heidel and Keya is too great, " +
    		"the higher level character will no longer recieve any experience",
    	"Gold",
    	"等待对方添加说明文本"
    };

    /**
     * Eleven place names, Cabin 0 to The Lost Forest 10. Inn at 2 and Tavern at 3 repeat text that
     * messageTexts also holds at 22 and 23, as separate copies that must be edited one by one.
     */
    public static final String[] locationNames = {
        "Cabin", "Pirate Town", "Inn", "Tavern", "Woodland", "Desert", "The Lost Sea", "Ghost Ship",
        "Greedy Island", "Dark Cave", "The Lost Forest"
    };
    /**
     * 58 titles, indices 0 to 57, read side by side with questObjectives, which has the same
     * length. Index 13 pairs "Missing Brother" with "Search for Rave in the Woodland.", and index
     * 21 pairs "Protecting Woodland" with the slime and dragon kill count. Titles repeat, as Path
     * to Riches does at 2, 7 and 9, so only the index tells those quests apart. Indices 53 to 57
     * hold menu-like entries such as Buy and No Task.
     */
    public static final String[] questTitles = {
        "",
        "",
        "Path to Riches",
        "",
        "",
        "",
        "",
        "Path to Riches",
        "",
        "Path to Riches",
        "",
        "",
        "The Path to Riches",
        "Missing Brother",
        "Trip Preparation",
        "Magic Research",
        "Ghost Ship",
        "Delicious Memory",
        "Delicious Memory",
        "Ghost Ship Captain",
        "Happy Meeting",
        "Protecting Woodland",
        "",
        "Lost Seeds",
        "Mystery Treasure",
        "",
        "Pests",
        "",
        "Help",
        "Help",
        "Lost Item",
        "Restored",
        "Fresh Water",
        "Grateful",
        "",
        "",
        "Mysterious Logbook",
        "",
        "Missing Elder",
        "Danger",
        "",
        "Spirit in Cave",
        "Send Water",
        "Collect Sample",
        "Mysterious Logbook",
        "",
        "",
        "",
        "Generous Stranger",
        "To Greedy Island",
        "To Woodland",
        "To Pirate Town",
        "To Pirate Town",
        "Save Progress",
        "Buy",
        "Sell",
        "Take a rest",
        "No Task"
    };
    /**
     * This array must keep the same 58 entries as questTitles so each objective stays at its
     * title's index; inserting or dropping an entry in only one of the two arrays shifts every
     * later pairing. Index 48 pairs "Give me all your money" with the title "Generous Stranger".
     * Many entries are empty strings, including every one from 49 to 57.
     */
    public static final String[] questObjectives = {
        "",
        "",
        "Give the gold to the sailors.",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "Search for Rave in the Woodland.",
        "Talk to the innkeeper in Pirate Town.",
        "Give Lante a Mana Potion.",
        "Search for the legendary ghost ship.",
        "",
        "",
        "Kill the ghost ship captain.",
        "Talk to Lante at the harbour.",
        "Kill 10 purple slimes and 5 red dragons.",
        "",
        "Defeat the golden slime and find the lost seeds.",
        "",
        "",
        "Kill 20 sandworms.",
        "",
        "Get the Antidote from Damoss.",
        "Give the Antidote to Annie.",
        "Look for Annie's lost supplies.",
        "Give the supplies to Damoss.",
        "",
        "",
        "",
        "",
        "A scholar will be needed to read its secrets",
        "",
        "Find the lost village elder.",
        "Kill 10 dragons and 10 caterpillars.",
        "",
        "Kill the evil spirit in the dark cave.",
        "Give the fresh water to Sanjay in the cave.",
        "Lena wants you to collect an ore sample.",
        "Find the 4 trinket fragments for Andrei.",
        "",
        "",
        "",
        "Give me all your money",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    };

}
