window.GuidedLesson = {
  start(lesson, host) {
    let index = 0;
    const box = document.createElement('section');
    box.className = 'guided';
    const text = document.createElement('p');
    const translation = document.createElement('p');
    translation.className = 'translation';
    const button = document.createElement('button');
    box.append(text, translation, button);
    host.replaceChildren(box);

    function show() {
      text.textContent = lesson.lines[index].text;
      translation.textContent = lesson.lines[index].translation;
      translation.hidden = true;
      button.textContent = 'Show translation';
    }

    button.onclick = () => {
      if (translation.hidden) {
        translation.hidden = false;
        button.textContent = 'Next';
      } else if (++index < lesson.lines.length) {
        show();
      } else {
        new Audio('lesson-reward.wav').play();
        const reward = document.createElement('img');
        reward.src = 'yasy.webp';
        reward.alt = 'Well done!';
        reward.className = 'reward';
        box.replaceChildren(reward);
      }
    };
    show();
  }
};
